package pl.jalvirel.kioskapp

/**
 * Represents the current state of kiosk mode.
 */
enum class KioskModeState {
    /**
     * Kiosk mode is active.
     */
    ACTIVE,
    
    /**
     * Kiosk mode is temporarily disabled.
     */
    TEMPORARILY_DISABLED
}
