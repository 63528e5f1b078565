/*
 * Defines three shared button-label lambdas, each drawing fixed text at 18 sp.
 */
package pl.jalvirel.kioskapp.game.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver matches a Button's content slot, so these lambdas can be passed in
 * directly as button content.
 */
internal val playAgainButtonContent : @Composable RowScope.() -> Unit = {
    Text("Zagraj ponownie", fontSize = 18.sp)
}

internal val changeLevelButtonContent : @Composable RowScope.() -> Unit = {
    Text("Zmień poziom", fontSize = 18.sp)
}

internal val exitButtonContent : @Composable RowScope.() -> Unit = {
    Text("Wyjdź", fontSize = 18.sp)
}
