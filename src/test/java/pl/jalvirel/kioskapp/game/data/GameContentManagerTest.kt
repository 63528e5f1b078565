/*
 * Checks how GameContentManager picks its game content. With nothing downloaded it falls back to
 * the bundled set. After a heartbeat delivers version 1.0.0, the downloaded trivia and card images
 * replace that set. The tests use both a fresh manager and the shared instance, and they wait on
 * the game_version preference, which is written only after the downloads.
 */
package pl.jalvirel.kioskapp.game.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.jalvirel.kioskapp.TestHost
import pl.jalvirel.kioskapp.game.domain.DifficultyLevel
import pl.jalvirel.kioskapp.network.GameResourceInfo
import pl.jalvirel.kioskapp.service.HeartbeatManager
import pl.jalvirel.kioskapp.storage.TokenManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameContentManagerTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun bundledContentLoadsWhenNothingWasDownloaded() {
        // A manager built directly, not the shared instance, shows the content comes from disk
        // rather than from in-memory state.
        val content = runBlocking { GameContentManager(host.app).loadGameContent() }.getOrThrow()
        assertTrue(content.isBundled)
        // Even the hardest level must have enough cards for its pairs, and every difficulty level
        // must have at least one trivia item.
        assertTrue(content.cards.size >= DifficultyLevel.HARD.totalPairs)
        assertTrue(DifficultyLevel.values().all { level -> content.trivia.any { it.difficulty == level } })
    }

    @Test
    fun aNewerGameInfoReplacesTheBundledContentAndSurvivesANewManager() {
        host.registerAndAssign()
        runBlocking { GameContentManager.getInstance(host.app).loadGameContent() }
        // After registration, the forced heartbeat is what makes the backend's game content reach
        // the device.
        HeartbeatManager(host.app).forceHeartbeat()
        // The heartbeat saves the version last, after the trivia JSON and the cards.
        host.await { host.app.getSharedPreferences("game_prefs", 0).getString("game_version", null) == "1.0.0" }

        val content = runBlocking { GameContentManager(host.app).loadGameContent() }.getOrThrow()
        assertEquals("1.0.0", content.version)
        // The downloaded set has 12 cards, and every card must have its image extracted to an
        // existing file.
        assertEquals(12, content.cards.size)
        assertTrue(content.cards.all { it.localPath != null && File(it.localPath!!).exists() })
        assertEquals("Ciekawostka z serwera", content.trivia.first().title)
    }

    @Test
    fun newTriviaKeepsTheCardImagesWhenTheCardsAreUpToDate() {
        host.registerAndAssign()
        val manager = GameContentManager.getInstance(host.app)
        runBlocking { manager.loadGameContent() }
        HeartbeatManager(host.app).forceHeartbeat()
        host.await { host.app.getSharedPreferences("game_prefs", 0).getString("game_version", null) == "1.0.0" }

        val trivia = GameResourceInfo(host.backend.url() + "api/devices/game-trivia/1.0.0", "", null, 1)
        val cards = GameResourceInfo(host.backend.url() + "files/game/cards.zip", "", null, 1)
        runBlocking {
            // forceDownload fetches the trivia again even though the version is unchanged.
            // Extracting the cards afterwards must still leave every card with a local image path.
            manager.downloadGameContentJson(trivia, TokenManager(host.app).getValidAccessToken()!!, forceDownload = true).getOrThrow()
            manager.downloadAndExtractCards(cards).getOrThrow()
            assertTrue(manager.loadGameContent().getOrThrow().cards.all { it.localPath != null })
        }
    }
}
