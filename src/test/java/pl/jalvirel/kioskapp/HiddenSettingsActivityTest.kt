/*
 * Robolectric tests that drive the hidden settings activity through its Compose semantics tree.
 * The TestHost rule wraps the compose rule, and tests reach the app, a fake backend and
 * registration helpers through it. Shared helpers log in, scroll to a node before clicking, poll
 * for text while draining the main looper, and set times through the platform time picker. The
 * tests cover the password gate, cancel and back, the schedule saved locally and on the server
 * with a stale-version case, the kiosk switch, store reassignment, media cache and sync, the
 * connection test and factory reset.
 */
package pl.jalvirel.kioskapp

import android.app.TimePickerDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import pl.jalvirel.kioskapp.media.LocalMediaManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.service.ScreenScheduleService
import pl.jalvirel.kioskapp.storage.SettingsManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HiddenSettingsActivityTest {
    /**
     * Outer rule of the chain, so its setup runs before the activity starts and its teardown after
     * the activity is done.
     */
    private val host = TestHost()
    // Coroutines of the screen resume on the test's scheduler, on the main thread, as on the
    // tablet's main thread; the default unconfined one resumes them on the IO threads.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(HiddenSettingsActivity::class.java, Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * onNode requires exactly one match, so the login screen must have a single editable field.
     */
    private fun login(password: String = "CHANGE_ME") {
        compose.onNode(hasSetTextAction()).performTextInput(password)
        compose.onNodeWithText("Zaloguj").performClick()
    }

    /**
     * The settings screen scrolls, so a node must be brought into view before a click reaches it.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Each poll drains the main looper so posted work runs. Without substring the node text must
     * match exactly. After 10 s waitUntil fails the test.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The time field opens a platform TimePickerDialog, not a Compose node, so the looper must run
     * before the dialog exists. The positive button delivers the time, and waitForIdle lets the
     * screen recompose with it.
     */
    private fun pickTime(field: String, hour: Int, minute: Int) {
        click(field)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    @Test
    fun passwordDialogRefusesAWrongPasswordAndOpensOnTheRightOne() {
        // A wrong password leaves the login button in place beside the error text.
        login("zle-haslo")
        compose.onNodeWithText("Nieprawidłowe hasło").assertExists()
        compose.onNodeWithText("Zaloguj").assertExists()

        // Cleared first, otherwise the right password would be appended to the wrong one.
        compose.onNode(hasSetTextAction()).performTextClearance()
        login()
        compose.onNodeWithText("Ukryte ustawienia").assertExists()
        click("Wróć")
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun cancelFinishes() {
        compose.onNodeWithText("Anuluj").performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun scheduleIsSavedLocallyAndOnTheServerAndAStaleVersionTakesTheServerTimes() {
        val api = host.registerAndAssign()
        val settings = SettingsManager(host.app)
        // Seeds local settings from a real heartbeat response, so the tablet starts from the
        // server's current version.
        settings.saveSettings((runBlocking { api.sendHeartbeat() } as Result.Success).data.settings!!)
        login()

        pickTime("Włączenie ekranu", 7, 30)
        pickTime("Wyłączenie ekranu", 21, 15)
        click("Zapisz ustawienia")
        waitForText("Ustawienia zapisane")
        assertEquals("07:30" to "21:15", settings.getBrightnessScheduleStart() to settings.getBrightnessScheduleEnd())
        val server = host.backend.device("TEST-SERIAL").settings
        assertEquals("07:30", server.get("brightness_schedule_start").asString)
        // The server's settings version must be 2 after the save.
        assertEquals(2L, server.get("version").asLong)
        // nextStartedService returns each recorded start once and null when none are left, which
        // ends the sequence.
        val started = generateSequence { shadowOf(host.app).nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == ScreenScheduleService::class.java.name })

        // Someone else changes the settings on the server: this tablet's version 2 is now stale.
        host.backend.device("TEST-SERIAL").settings = JsonObject().apply {
            addProperty("brightness_schedule_start", "06:00")
            addProperty("brightness_schedule_end", "22:00")
            addProperty("version", 3)
        }
        pickTime("Włączenie ekranu", 9, 0)
        click("Zapisz ustawienia")
        // After the stale save the screen and local settings show the server's 06:00 and 22:00 and
        // version 3; the 09:00 edit is gone.
        waitForText("06:00")
        compose.onNodeWithText("22:00").assertExists()
        assertEquals("06:00", settings.getBrightnessScheduleStart())
        assertEquals(3L, settings.getCurrentSettingsVersion())
    }

    @Test
    fun kioskModeSwitchOffIsSaved() {
        login()
        // The screen must have exactly one toggleable node; one click has to leave kiosk mode
        // disabled.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(SettingsManager(host.app).isKioskModeEnabled())
    }

    @Test
    fun storeSectionShowsRefreshesAndReassigns() {
        val api = host.registerAndAssign(storeId = 101)
        login()
        waitForText("Sklep na serwerze: Salon Warszawa Centrum, Warszawa (WA-001)")
        compose.onNodeWithText("Sklep na tablecie: Salon Warszawa Centrum (WA-001)").assertExists()

        // Changes the assignment on the server side only, so the screen shows it only after its
        // refresh.
        runBlocking { api.assignStore(201) }
        click("Odśwież informacje o sklepie")
        waitForText("Sklep na serwerze: Salon Kraków Rynek, Kraków (KR-001)")

        compose.onNode(hasSetTextAction() and hasText("Zmień sklep: szukaj")).performScrollTo().performTextInput("gdańsk")
        click("Szukaj")
        waitForText("Salon Gdańsk Oliwa")
        // The row sits in a list inside the scrolled screen: its click action, without a touch.
        compose.onNodeWithText("Salon Gdańsk Oliwa").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Sklep na tablecie: Salon Gdańsk Oliwa (GD-001)")
        // The picked store, id 301, must end up both in local settings and on the server.
        assertEquals(301, SettingsManager(host.app).getAssignedStore()?.id)
        assertEquals(301, host.backend.device("TEST-SERIAL").store.get("id").asInt)
    }

    @Test
    fun mediaSyncForcesAHeartbeatAndClearCacheKeepsOnlyTheActiveFile() {
        host.registerAndAssign()
        val media = LocalMediaManager(host.app)
        val now = System.currentTimeMillis()
        // Both files are active: film 1 from 2 h ago, film 2 from 1 h ago. The later start wins,
        // so film 2 is the active one and film 1 is the only file the cache clear removes.
        for ((id, activeFrom) in listOf(1 to now - 7_200_000, 2 to now - 3_600_000)) {
            File(media.getMediaFilePath(id)).apply { parentFile?.mkdirs(); writeText("video $id") }
            media.saveMediaMetadata(
                LocalMediaManager.LocalMediaMetadata(id, "Film $id", "", media.getMediaFilePath(id), 7, activeFrom, now, LocalMediaManager.MediaStatus.READY)
            )
        }
        login()
        waitForText("Aktywne media: Film 2 (ID 2)")

        click("Wyczyść cache")
        waitForText("Wyczyszczono 1 plików z cache")
        assertFalse(File(media.getMediaFilePath(1)).exists())
        assertTrue(File(media.getMediaFilePath(2)).exists())

        click("Synchronizuj media")
        // Each poll announces the network again until the backend records a heartbeat, within 15
        // s.
        compose.waitUntil(15_000) {
            host.announceNetwork()
            host.backend.device("TEST-SERIAL").heartbeats.isNotEmpty()
        }
        waitForText("Synchronizacja wykonana (heartbeat wysłany)")
    }

    @Test
    fun connectionTestRatesAReachableServerAndReportsAnUnreachableOne() {
        login()
        click("Testuj połączenie")
        waitForText("Serwer: OK", substring = true)

        // Points the app at port 1 on loopback, where no server listens, so the same button must
        // report failure.
        System.setProperty(ApiManager.SERVER_URL_PROPERTY, "http://127.0.0.1:1/")
        click("Testuj połączenie")
        waitForText("Serwer nie odpowiada: http://127.0.0.1:1/")
        compose.onNodeWithText("Jakość połączenia: Brak połączenia").assertExists()
    }

    @Test
    fun factoryResetNeedsDeviceOwnerAndThenWipes() {
        login()
        click("Przywróć ustawienia fabryczne")
        compose.onNodeWithText("Resetuj").performClick()
        // Without device owner the reset fails with an error instead of wiping.
        waitForText("Błąd: Aplikacja nie jest Device Owner")

        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(host.app, KioskDeviceAdminReceiver::class.java))
        click("Przywróć ustawienia fabryczne")
        compose.onNodeWithText("Resetuj").performClick()
        compose.waitForIdle()
        // Robolectric records wipeData, not wipeDevice: the log line after the call tells it ran.
        assertTrue(ShadowLog.getLogsForTag("FactoryReset").any { it.msg == "wipeDevice() completed" })
        // After a successful reset the button stays disabled.
        compose.onNodeWithText("Przywróć ustawienia fabryczne").assertIsNotEnabled()
    }
}
