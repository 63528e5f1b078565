/*
 * Wraps composable content in MaterialTheme with the app typography; colors and shapes keep
 * Material defaults.
 */
package pl.jalvirel.kioskapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun KioskAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        typography = appTypography,
        content = content,
    )
}
