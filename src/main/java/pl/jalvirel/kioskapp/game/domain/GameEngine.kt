/*
 * Implements the memory-match rules as transitions: each method takes a GamePlayState.Playing and
 * returns a new copy, leaving its input untouched. initGame deals the board. revealCard turns
 * cards up and records their positions in revealedCards, refusing a third. checkPair compares the
 * two recorded cards, marks them MATCHED when their ids are equal, and counts a move.
 * hideRevealedCards turns recorded cards that are still REVEALED face down, and completeGame turns
 * a board into a Completed summary. The engine keeps no per-game state, so one instance can run
 * any number of games.
 */
package pl.jalvirel.kioskapp.game.domain

import android.util.Log
import pl.jalvirel.kioskapp.game.data.model.GameContent

class GameEngine {

    companion object {
        private const val TAG = "GameEngine"
        private const val MISMATCH_DELAY_MS = 1000L
    }

    fun initGame(difficulty: DifficultyLevel, gameContent: GameContent): GamePlayState.Playing {
        // The number of cards is however many assets getRandomCardsForGame returns, and each
        // position equals its list index, so position i always addresses cards[i].
        val cards = gameContent.getRandomCardsForGame(difficulty)
            .mapIndexed { index, asset ->
                GameCard(
                    asset = asset,
                    state = CardState.HIDDEN,
                    position = index
                )
            }

        Log.d(TAG, "Game initialized - difficulty: ${difficulty.name}, cards: ${cards.size}, pairs: ${difficulty.totalPairs}")

        return GamePlayState.Playing(
            difficulty = difficulty,
            cards = cards,
            moves = 0,
            startTime = System.currentTimeMillis()
        )
    }

    /**
     * Returns null instead of throwing for an out-of-range index, for a card that is not HIDDEN,
     * or when two cards are already up. For example, tapping a MATCHED card returns null.
     */
    fun revealCard(state: GamePlayState.Playing, position: Int): GamePlayState.Playing? {
        if (position !in state.cards.indices) {
            Log.w(TAG, "Invalid card position: $position")
            return null
        }

        val card = state.cards[position]
        if (!card.canFlip || !state.canRevealCard) {
            Log.d(TAG, "Cannot reveal card at position $position - canFlip: ${card.canFlip}, canRevealCard: ${state.canRevealCard}")
            return null
        }

        val updatedCards = state.cards.toMutableList()
        updatedCards[position] = card.copy(state = CardState.REVEALED)
        
        // Appending keeps the reveal order, which checkPair reads as the first and second card.
        val updatedRevealedCards = state.revealedCards + position

        Log.d(TAG, "Card revealed at position $position - id: ${card.id}, revealed count: ${updatedRevealedCards.size}")

        return state.copy(
            cards = updatedCards,
            revealedCards = updatedRevealedCards
        )
    }

    /**
     * Returns the match result together with the next state. With any count of revealed cards
     * other than two, it returns false and the same state, and no move is counted.
     */
    fun checkPair(state: GamePlayState.Playing): Pair<Boolean, GamePlayState.Playing> {
        if (state.revealedCards.size != 2) {
            return false to state
        }

        val card1 = state.cards[state.revealedCards[0]]
        val card2 = state.cards[state.revealedCards[1]]
        
        // Ids come from the asset, so two positions that hold the same asset form a pair; for
        // example, positions 3 and 7 both with id "cat" match.
        val isPair = card1.id == card2.id
        
        Log.d(TAG, "Checking pair - card1: ${card1.id}, card2: ${card2.id}, isPair: $isPair")
        
        val updatedCards = state.cards.toMutableList()
        
        if (isPair) {
            // Mark both cards as matched
            updatedCards[state.revealedCards[0]] = card1.copy(state = CardState.MATCHED)
            updatedCards[state.revealedCards[1]] = card2.copy(state = CardState.MATCHED)
        }
        
        // A move is counted for every checked pair, hit or miss, and the revealed list is cleared
        // either way. On a miss the two cards are left REVEALED by this method.
        val updatedState = state.copy(
            cards = updatedCards,
            moves = state.moves + 1,
            revealedCards = emptyList() // Clear revealed cards after check
        )

        return isPair to updatedState
    }

    /**
     * Only cards still REVEALED are flipped back, so a MATCHED card in the list keeps its state.
     * An empty list returns the same instance.
     */
    fun hideRevealedCards(state: GamePlayState.Playing): GamePlayState.Playing {
        if (state.revealedCards.isEmpty()) {
            return state
        }

        val updatedCards = state.cards.toMutableList()
        
        for (position in state.revealedCards) {
            val card = state.cards[position]
            if (card.state == CardState.REVEALED) {
                updatedCards[position] = card.copy(state = CardState.HIDDEN)
            }
        }

        Log.d(TAG, "Hidden revealed cards: ${state.revealedCards}")

        return state.copy(
            cards = updatedCards,
            revealedCards = emptyList()
        )
    }

    fun isGameCompleted(state: GamePlayState.Playing): Boolean {
        return state.isCompleted()
    }

    /**
     * Elapsed time is read from the clock at this call, so timeSeconds reflects when completeGame
     * runs.
     */
    fun completeGame(state: GamePlayState.Playing): GamePlayState.Completed {
        Log.d(TAG, "Game completed - difficulty: ${state.difficulty.name}, moves: ${state.moves}, time: ${state.elapsedSeconds}s")
        
        return GamePlayState.Completed(
            difficulty = state.difficulty,
            moves = state.moves,
            timeSeconds = state.elapsedSeconds
        )
    }

    fun resetToSelection(): GamePlayState.SelectingDifficulty {
        Log.d(TAG, "Game reset to difficulty selection")
        return GamePlayState.SelectingDifficulty
    }
}
