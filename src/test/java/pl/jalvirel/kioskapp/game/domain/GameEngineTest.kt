/*
 * Plays the memory game through GameEngine on a deck of twelve placeholder cards and no trivia.
 * Each level must deal its pairs face down, and a revealed pair stays matched only if both cards
 * share an id. Reveals, then checkPair, move a GamePlayState along. Every check adds one move, and
 * the game completes once every pair is matched.
 */
package pl.jalvirel.kioskapp.game.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.jalvirel.kioskapp.game.data.model.CardAsset
import pl.jalvirel.kioskapp.game.data.model.GameContent

@RunWith(RobolectricTestRunner::class)
class GameEngineTest {
    private val engine = GameEngine()
    /**
     * card1 to card12 share one emoji but have different ids, so a match can depend only on the
     * id.
     */
    private val content = GameContent(
        version = "test",
        publishedAt = "",
        cards = (1..12).map { CardAsset.createPlaceholder("card$it", "🍎") },
        trivia = emptyList()
    )

    /**
     * Grouping positions by card id gives one list per pair. Each list must hold exactly two
     * positions, and tests pick cards through these lists.
     */
    private fun positionsOf(state: GamePlayState.Playing) =
        state.cards.groupBy({ it.id }, { it.position }).values.toList()

    @Test
    fun dealsEachLevelsPairsFaceDown() {
        for (level in DifficultyLevel.values()) {
            val state = engine.initGame(level, content)
            assertEquals(level.totalCards, state.cards.size)
            assertTrue(positionsOf(state).all { it.size == 2 })
            assertTrue(state.cards.all { it.state == CardState.HIDDEN })
        }
    }

    @Test
    fun matchingPairStaysAndFailingPairTurnsBack() {
        var state = engine.initGame(DifficultyLevel.EASY, content)
        val pairs = positionsOf(state)

        // Two cards from different pairs are revealed. While two cards are face up, revealCard
        // returns null for a third.
        state = engine.revealCard(state, pairs[0][0])!!
        state = engine.revealCard(state, pairs[1][0])!!
        assertNull("a third card waits for the check", engine.revealCard(state, pairs[2][0]))
        // checkPair returns whether the pair matched, together with the new state. A failed check
        // still counts as a move and turns both cards back.
        val (failed, afterFail) = engine.checkPair(state)
        assertFalse(failed)
        assertEquals(1, afterFail.moves)
        assertTrue(afterFail.revealedCards.isEmpty())
        assertFalse(afterFail.cards[pairs[0][0]].isMatched() || afterFail.cards[pairs[1][0]].isMatched())

        // Both positions of one pair are revealed, so the check matches them and the move count
        // reaches 2. A matched card cannot be revealed again.
        state = engine.revealCard(afterFail, pairs[2][0])!!
        state = engine.revealCard(state, pairs[2][1])!!
        val (matched, afterMatch) = engine.checkPair(state)
        assertTrue(matched)
        assertEquals(2, afterMatch.moves)
        assertTrue(afterMatch.cards[pairs[2][0]].isMatched() && afterMatch.cards[pairs[2][1]].isMatched())
        assertNull("a matched card can't flip", engine.revealCard(afterMatch, pairs[2][0]))
    }

    @Test
    fun matchingEveryPairCompletesTheGame() {
        var state = engine.initGame(DifficultyLevel.EASY, content)
        // Each pair is revealed and checked in turn, so every check is a match. The number of
        // moves then equals the level's total pairs, for example EASY.totalPairs.
        for (pair in positionsOf(state)) {
            assertFalse(engine.isGameCompleted(state))
            state = engine.revealCard(state, pair[0])!!
            state = engine.revealCard(state, pair[1])!!
            state = engine.checkPair(state).second
        }
        assertTrue(engine.isGameCompleted(state))
        val completed = engine.completeGame(state)
        assertEquals(DifficultyLevel.EASY.totalPairs, completed.moves)
        assertEquals(DifficultyLevel.EASY, completed.difficulty)
    }
}
