/*
 * Lays out the cards of a Playing state as a grid that fits the space it is given. The board reads
 * its size limits, derives one square cell size from the difficulty's rows and columns, then emits
 * rows of MemoryCard in row-major order, each reporting its card position through onCardClick.
 */
package pl.jalvirel.kioskapp.game.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.jalvirel.kioskapp.game.domain.GamePlayState

@Composable
fun GameBoard(
    playingState: GamePlayState.Playing,
    onCardClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val difficulty = playingState.difficulty
        val cards = playingState.cards

        val boardPadding = 16.dp
        // The 16.dp taken off matches the Column's 8.dp padding on each side, so the grid plus its
        // padding fits the box.
        val availableWidth = maxWidth - boardPadding
        val availableHeight = maxHeight - boardPadding
        val cardGap = 8.dp

        val totalGapsX = cardGap * (difficulty.cols - 1)
        val totalGapsY = cardGap * (difficulty.rows - 1)

        val cellWidth = (availableWidth - totalGapsX) / difficulty.cols
        val cellHeight = (availableHeight - totalGapsY) / difficulty.rows
        // Cells stay square, using the tighter axis: at 416x616 with 4 columns and 6 rows, width
        // gives (400-24)/4=94 and height gives (600-40)/6≈93.3, so 93.3 is used.
        val cellSize = minOf(cellWidth, cellHeight)

        Column(
            modifier = Modifier.padding(cardGap),
            verticalArrangement = Arrangement.spacedBy(cardGap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            for (row in 0 until difficulty.rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(cardGap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until difficulty.cols) {
                        val index = row * difficulty.cols + col
                        // When there are fewer cards than rows times columns, trailing cells are
                        // left empty and the shorter row stays centred.
                        if (index < cards.size) {
                            val card = cards[index]
                            // Entrance delays stagger by card position, so position 5 waits 150.
                            val entranceDelay = card.position * 30
                            MemoryCard(
                                card = card,
                                onClick = { onCardClick(card.position) },
                                modifier = Modifier.size(cellSize),
                                enterDelay = entranceDelay,
                            )
                        }
                    }
                }
            }
        }
    }
}
