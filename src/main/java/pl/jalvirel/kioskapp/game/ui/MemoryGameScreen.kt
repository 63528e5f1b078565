/*
 * Renders the memory game by collecting four view-model flows and showing one view at a time: a
 * spinner while loading, the difficulty picker, the stats panel and card board during play, or a
 * trivia dialog once the game is completed. A close button in the top-right corner abandons the
 * game and exits. The view model can also end the screen on its own by setting shouldClose, which
 * an effect turns into onExit. Loading outranks the game state, so the spinner replaces whatever
 * state the game is in.
 */
package pl.jalvirel.kioskapp.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.jalvirel.kioskapp.game.data.model.GameStats
import pl.jalvirel.kioskapp.game.domain.GamePlayState
import pl.jalvirel.kioskapp.game.ui.components.DifficultySelector
import pl.jalvirel.kioskapp.game.ui.components.GameBoard
import pl.jalvirel.kioskapp.game.ui.components.GameStatsPanel
import pl.jalvirel.kioskapp.game.ui.components.TriviaDialog

/**
 * Memory Game Screen
 *
 * Main screen for the Memory Game.
 * Manages the state machine display: difficulty selection → playing → completed/trivia.
 * Displays a close button that abandons the game and exits.
 */
@Composable
fun MemoryGameScreen(
    viewModel: MemoryGameViewModel,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val gameState by viewModel.gameState.collectAsStateWithLifecycle()
    val trivia by viewModel.trivia.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val shouldClose by viewModel.shouldClose.collectAsStateWithLifecycle()

    // The effect is keyed on shouldClose, so it restarts on each change but calls onExit only once
    // the value is true, including when it is already true at first composition.
    LaunchedEffect(shouldClose) {
        if (shouldClose) {
            onExit()
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // abandonGame runs before onExit so the view model can react to the abandoned game before
        // the screen is left.
        IconButton(
            onClick = {
                viewModel.abandonGame()
                onExit()
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .size(56.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close game",
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // Branches are checked in order, so isLoading wins over any game state; a state
            // matching no branch draws nothing in this box.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                gameState is GamePlayState.SelectingDifficulty -> {
                    DifficultySelector(
                        onSelect = { difficulty -> viewModel.startGame(difficulty) }
                    )
                }

                gameState is GamePlayState.Playing -> {
                    // An explicit cast is needed because gameState is a delegated property, which
                    // Kotlin cannot smart-cast after the is check.
                    val playing = gameState as GamePlayState.Playing
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The menu action abandons the current game and then returns to the
                        // difficulty picker without leaving the screen.
                        GameStatsPanel(
                            state = playing,
                            onMenuClick = {
                                viewModel.abandonGame()
                                viewModel.resetToSelection()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                        )

                        // weight(1f) gives the board all the height left below the stats panel,
                        // and the board is centered within that space.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // The board reports the tapped card by its index, and revealCard
                            // decides what that reveal does to the state.
                            GameBoard(
                                playingState = playing,
                                onCardClick = { cardIndex ->
                                    viewModel.revealCard(cardIndex)
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }

                gameState is GamePlayState.Completed -> {
                    val completedState = gameState as GamePlayState.Completed
                    // Copying trivia into a local val lets the null check below smart-cast it,
                    // which the delegated property would not allow.
                    val triviaItem = trivia

                    // While trivia is still null, the Completed state shows an empty content area.
                    if (triviaItem != null) {
                        val stats = GameStats(
                            difficulty = completedState.difficulty,
                            moves = completedState.moves,
                            timeSeconds = completedState.timeSeconds
                        )

                        // Play again starts a new game at the finished game's difficulty, while
                        // onExit is passed straight through to leave the screen.
                        TriviaDialog(
                            stats = stats,
                            trivia = triviaItem,
                            onPlayAgain = {
                                viewModel.startGame(completedState.difficulty)
                            },
                            onMenu = {
                                viewModel.resetToSelection()
                            },
                            onExit = onExit
                        )
                    }
                }
            }
        }
    }
}
