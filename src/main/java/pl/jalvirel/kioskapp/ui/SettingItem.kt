/*
 * Defines the kinds of row a settings screen can render, each holding a label, its current value
 * and a callback that reports edits.
 */
package pl.jalvirel.kioskapp.ui

sealed class SettingItem {
    data class Switch(
        val label: String,
        val checked: Boolean,
        val onCheckedChange: (Boolean) -> Unit
    ) : SettingItem()
    
    /**
     * isPassword defaults to false, so a field shows as plain text unless a caller asks for
     * masking.
     */
    data class TextInput(
        val label: String,
        val value: String,
        val onValueChange: (String) -> Unit,
        val isPassword: Boolean = false
    ) : SettingItem()
    
    data class TimeInput(
        val label: String,
        val value: String,
        val onValueChange: (String) -> Unit
    ) : SettingItem()
}
