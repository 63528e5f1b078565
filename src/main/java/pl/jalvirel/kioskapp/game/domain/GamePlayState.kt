/*
 * The game's screen states: choosing a difficulty, an active board, or a finished result with its
 * score.
 */
package pl.jalvirel.kioskapp.game.domain

sealed class GamePlayState {
    object SelectingDifficulty : GamePlayState()

    data class Playing(
        val difficulty: DifficultyLevel,
        val cards: List<GameCard>,
        val moves: Int = 0,
        val startTime: Long = System.currentTimeMillis(),
        val revealedCards: List<Int> = emptyList() // Positions of currently revealed cards (max 2)
    ) : GamePlayState() {
        /**
         * Recomputed from the clock on every read and truncated to whole seconds, so 2,999 ms
         * gives 2.
         */
        val elapsedSeconds: Int
            get() = ((System.currentTimeMillis() - startTime) / 1000).toInt()

        /**
         * Each pair contributes two MATCHED cards, hence the halving: 6 matched cards give 3
         * pairs.
         */
        val matchedPairs: Int
            get() = cards.count { it.isMatched() } / 2

        /**
         * Also true for an empty card list, because all() over no elements holds.
         */
        fun isCompleted(): Boolean = cards.all { it.isMatched() }

        val canRevealCard: Boolean
            get() = revealedCards.size < 2
    }

    data class Completed(
        val difficulty: DifficultyLevel,
        val moves: Int,
        val timeSeconds: Int
    ) : GamePlayState()
}
