/*
 * Shows the end-of-game dialog: the trivia title as the heading, then the level, move count, time
 * and star rating of the finished game, then the trivia text. All three actions sit stacked in the
 * confirm slot, and the caller supplies what each one does.
 */
package pl.jalvirel.kioskapp.game.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.jalvirel.kioskapp.game.data.model.GameStats
import pl.jalvirel.kioskapp.game.data.model.TriviaItem

/**
 * The finished game's stats and its trivia, with play again, change level and exit.
 */
@Composable
fun TriviaDialog(
    stats: GameStats,
    trivia: TriviaItem,
    onPlayAgain: () -> Unit,
    onMenu: () -> Unit,
    onExit: () -> Unit
) {
    // Dismissing by tapping outside or pressing back calls onMenu, the same as the change-level
    // button.
    AlertDialog(
        onDismissRequest = onMenu,
        title = { Text(trivia.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Poziom: ${stats.difficulty.displayName}")
                Text("Ruchy: ${stats.moves}")
                Text("Czas: ${stats.formatTime()}")
                // One star per point of starRating: 3 gives ★★★, and 0 gives an empty line.
                Text("★".repeat(stats.starRating), style = MaterialTheme.typography.headlineSmall)
                Text(trivia.content, style = MaterialTheme.typography.bodyLarge)
            }
        },
        confirmButton = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The buttons are full width in one column; the filled one marks play again as the
                // main choice, and the outlined ones are the others.
                Button(onClick = onPlayAgain, modifier = Modifier.fillMaxWidth(), content = playAgainButtonContent)
                OutlinedButton(onClick = onMenu, modifier = Modifier.fillMaxWidth(), content = changeLevelButtonContent)
                OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth(), content = exitButtonContent)
            }
        }
    )
}
