/*
 * Shows one row for the running game: a menu button, moves, a clock, and matched pairs out of the
 * level's total. The clock lives in its own state and is refreshed each second by a coroutine,
 * while moves and pairs are read straight from the state passed in.
 */
package pl.jalvirel.kioskapp.game.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pl.jalvirel.kioskapp.game.domain.GamePlayState

/**
 * Moves, elapsed time and matched pairs of the running game, with a back-to-menu button.
 */
@Composable
fun GameStatsPanel(state: GamePlayState.Playing, onMenuClick: () -> Unit, modifier: Modifier = Modifier) {
    val elapsed = remember { mutableStateOf(state.elapsedSeconds) }
    // Keyed on startTime, so a new game restarts the ticker but move or pair changes in the same
    // game do not. The loop ends when the panel leaves composition.
    LaunchedEffect(state.startTime) {
        while (true) {
            elapsed.value = state.elapsedSeconds
            delay(1000)
        }
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onMenuClick,
            colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primary),
            content = backIconContent
        )
        Text("Ruchy: ${state.moves}", style = MaterialTheme.typography.titleMedium)
        // For example, 125 seconds shows as 02:05, and from 100 minutes on the minutes take more
        // than two digits.
        Text("Czas: %02d:%02d".format(elapsed.value / 60, elapsed.value % 60), style = MaterialTheme.typography.titleMedium)
        Text("Pary: ${state.matchedPairs}/${state.difficulty.totalPairs}", style = MaterialTheme.typography.titleMedium)
    }
}
