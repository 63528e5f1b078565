/*
 * Holds one reusable composable lambda that draws a 32 dp close icon in the theme's onSurface
 * color.
 */
package pl.jalvirel.kioskapp.game.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a top-level value, every caller shares one lambda instance, and the content description
 * labels the icon for screen readers.
 */
internal val closeIconContent : @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Zamknij",
        modifier = Modifier.size(32.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}
