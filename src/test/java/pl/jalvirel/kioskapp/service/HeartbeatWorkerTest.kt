/*
 * Drives HeartbeatManager.forceHeartbeat against the host backend and a MockWebServer. ApiManager
 * is pointed at either one through the SERVER_URL_PROPERTY system property. The tests check the
 * report sent, the settings saved from the answer, token handling on error statuses, and retrying
 * failed game content.
 */
package pl.jalvirel.kioskapp.service

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.jalvirel.kioskapp.TestHost
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager

@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun heartbeatSendsTheDeviceStateAndSavesNewerSettings() {
        host.registerAndAssign()
        // Version 5 differs from the device's, so the answer carries these settings, and the
        // device must store them.
        host.backend.device("TEST-SERIAL").settings = JsonObject().apply {
            addProperty("brightness_schedule_start", "07:00")
            addProperty("brightness_schedule_end", "21:00")
            addProperty("version", 5)
        }
        HeartbeatManager(host.app).forceHeartbeat()
        host.await { SettingsManager(host.app).getCurrentSettingsVersion() == 5L }

        val report = host.backend.device("TEST-SERIAL").heartbeats.first()
        assertEquals("35", report.get("api_level").asString)
        assertEquals("WiFi", report.get("connection_type").asString)
        assertEquals("0.0.1-bundled", report.get("current_game_version").asString)
        assertEquals("07:00", SettingsManager(host.app).getBrightnessScheduleStart())
        assertEquals("21:00", SettingsManager(host.app).getBrightnessScheduleEnd())
    }

    @Test
    fun a401ClearsTheTokensWhileA500KeepsThem() {
        host.registerAndAssign()
        val tokens = TokenManager(host.app)
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        // Heartbeats now go to the mock, which answers 500 once.
        System.setProperty(ApiManager.SERVER_URL_PROPERTY, server.url("/").toString())
        HeartbeatManager(host.app).forceHeartbeat()
        host.await { server.requestCount > 0 }
        // Gives the worker time to handle the 500 before the tokens are checked.
        Thread.sleep(500)
        assertTrue(tokens.isDeviceRegistered())
        server.shutdown()

        // Points back to the backend, which keeps its data from the first part of the test.
        System.setProperty(ApiManager.SERVER_URL_PROPERTY, host.backend.url())
        // The backend never issued this token; after the heartbeat the stored refresh token must
        // be gone and the device unregistered.
        tokens.saveAccessToken("odwolany-token")
        HeartbeatManager(host.app).forceHeartbeat()
        host.await { tokens.getRefreshToken() == null }
        assertFalse(tokens.isDeviceRegistered())
    }

    @Test
    fun gameCardsThatFailToDownloadAreFetchedAgainOnTheNextHeartbeat() {
        host.registerAndAssign()
        val prefs = host.app.getSharedPreferences("game_prefs", 0)
        // A tablet that got an earlier version before.
        pl.jalvirel.kioskapp.game.data.GameContentManager.getInstance(host.app).saveVersion("0.9.0")
        // A directory where the archive is saved: the cards download fails on the tablet.
        val blocked = java.io.File(host.app.cacheDir, "cards_temp.zip").apply { mkdirs() }
        HeartbeatManager(host.app).forceHeartbeat()
        // The trivia part succeeds; the wait then shows the version stays 0.9.0 because the cards
        // failed.
        host.await { prefs.getLong("trivia_timestamp", 0) > 0 }
        Thread.sleep(500)
        assertEquals("0.9.0", prefs.getString("game_version", null))

        // With the path free, the next heartbeat must fetch the cards again and then save the new
        // version.
        blocked.delete()
        HeartbeatManager(host.app).forceHeartbeat()
        host.await { prefs.getString("game_version", null) == "1.0.0" }
        assertTrue(prefs.getLong("cards_timestamp", 0) > 0)
    }
}
