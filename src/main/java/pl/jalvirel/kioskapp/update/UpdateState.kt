/*
 * Represents the update process as a sealed set of states, so a when over UpdateState can cover
 * every case without an else branch.
 */
package pl.jalvirel.kioskapp.update

import java.io.File

import pl.jalvirel.kioskapp.network.AppUpdateDetails

/**
 * Stan procesu aktualizacji
 */
sealed class UpdateState {
    /**
     * States without data are singleton objects and compare by identity.
     */
    object Idle : UpdateState()
    object CheckingForUpdate : UpdateState()
    object NoUpdateAvailable : UpdateState()
    data class UpdateAvailable(val update: AppUpdateDetails) : UpdateState()
    data class Downloading(val update: AppUpdateDetails, val progress: Int) : UpdateState()
    data class Downloaded(val update: AppUpdateDetails, val apkFile: File) : UpdateState()
    data class Installing(val update: AppUpdateDetails) : UpdateState()
    data class Waiting(val update: AppUpdateDetails, val reason: String) : UpdateState()
    data class Completed(val update: AppUpdateDetails) : UpdateState()
    /**
     * Error carries only a message; every state but Idle, CheckingForUpdate, NoUpdateAvailable and
     * Error holds the AppUpdateDetails.
     */
    data class Error(val message: String) : UpdateState()
}
