/*
 * Provides a white back-arrow icon as a shared composable lambda.
 */
package pl.jalvirel.kioskapp.game.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * It has no size modifier, so Icon's default size applies, and the fixed white tint ignores the
 * theme.
 */
internal val backIconContent : @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Powrót do menu",
        tint = Color.White
    )
}
