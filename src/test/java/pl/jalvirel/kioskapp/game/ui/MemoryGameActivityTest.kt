/*
 * Plays MemoryGameActivity under Robolectric through a Compose rule. The main looper's clock is
 * moved forward by hand, so delayed turn-backs, the end-of-game dialog and the inactivity close
 * happen without real waiting. Tests pick a level by tapping its label, then reveal cards through
 * the ViewModel, using positions read from the current Playing state. The host rule wraps the
 * compose rule, so it is set up before the activity launches and torn down after it.
 */
package pl.jalvirel.kioskapp.game.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.jalvirel.kioskapp.TestHost
import pl.jalvirel.kioskapp.game.domain.CardState
import pl.jalvirel.kioskapp.game.domain.GamePlayState
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MemoryGameActivityTest {
    private val host = TestHost()

    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MemoryGameActivity::class.java, Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Each read asks the current activity's ViewModelStore, and ViewModelProvider returns the
     * instance already held there for this class.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MemoryGameViewModel::class.java]
    /**
     * Throws ClassCastException when no game is running, so read it only after a level is chosen
     * and before the last pair is matched.
     */
    private val playing get() = viewModel.gameState.value as GamePlayState.Playing

    /**
     * Runs every main-looper task that falls due in the given span, then waits for Compose, so the
     * checks see the new state.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /**
     * Groups positions by card id; the tests take each list's first two entries as one pair. For
     * example, 12 cards give 6 lists.
     */
    private fun pairs() = playing.cards.groupBy({ it.id }, { it.position }).values.toList()

    private fun choose(level: String) {
        idle(100)
        compose.onNodeWithText(level).performClick()
        idle(100)
    }

    /**
     * Reveals both cards of every pair, including pairs already matched, then waits once more so
     * the game can reach Completed.
     */
    private fun matchEveryPair() {
        for (pair in pairs()) {
            viewModel.revealCard(pair[0])
            viewModel.revealCard(pair[1])
            idle(600)
        }
        idle(600)
    }

    @Test
    fun levelDealsItsCardsAndPairsMatchOrTurnBackUntilTheTriviaDialog() {
        choose("Łatwy")
        assertEquals(12, playing.cards.size)
        assertTrue(playing.cards.all { it.state == CardState.HIDDEN })

        val pairs = pairs()
        viewModel.revealCard(pairs[0][0])
        viewModel.revealCard(pairs[1][0])
        // A mismatch counts as a move, and within 1600 ms both cards are face down again.
        idle(1600)
        assertEquals(1, playing.moves)
        assertTrue(playing.cards.all { it.state == CardState.HIDDEN })

        viewModel.revealCard(pairs[0][0])
        viewModel.revealCard(pairs[0][1])
        idle(600)
        assertEquals(2, playing.moves)
        assertTrue(playing.cards[pairs[0][0]].isMatched() && playing.cards[pairs[0][1]].isMatched())

        matchEveryPair()
        assertTrue(viewModel.gameState.value is GamePlayState.Completed)
        // The two earlier moves plus the five pairs still hidden give 7; revealing the already
        // matched first pair again adds no move.
        compose.onNodeWithText("Ruchy: 7").assertExists()
        compose.onNodeWithText("Czas: 00:", substring = true).assertExists()

        compose.onNodeWithText("Zagraj ponownie").performClick()
        idle(100)
        assertEquals(12, playing.cards.size)
        assertEquals(0, playing.moves)
    }

    @Test
    fun returningToTheLevelsRightAfterAMismatchStaysThere() {
        choose("Łatwy")
        val pairs = pairs()
        viewModel.revealCard(pairs[0][0])
        viewModel.revealCard(pairs[1][0])
        // The game is left 600 ms after the mismatch. The following 1 000 ms give any delayed work
        // from the mismatch time to run, and the state must still be the level selection.
        idle(600)
        viewModel.resetToSelection()
        idle(1_000)
        assertEquals(GamePlayState.SelectingDifficulty, viewModel.gameState.value)
    }

    @Test
    fun changeLevelAndExitFromTheTriviaDialog() {
        choose("Średni")
        matchEveryPair()
        compose.onNodeWithText("Zmień poziom").performClick()
        idle(100)
        assertEquals(GamePlayState.SelectingDifficulty, viewModel.gameState.value)

        choose("Trudny")
        assertEquals(24, playing.cards.size)
        matchEveryPair()
        compose.onNodeWithText("Wyjdź").performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun closeButtonAbandonsTheGame() {
        choose("Łatwy")
        compose.onNodeWithContentDescription("Close game").performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun inactivityClosesTheGame() {
        choose("Łatwy")
        // The close comes more than 59 s and at most 61 s after the level starts; choose's
        // trailing 100 ms counts toward this.
        idle(59_000)
        assertFalse(compose.activity.isFinishing)
        idle(2_000)
        assertTrue(compose.activity.isFinishing)
    }
}
