/*
 * Drives MainActivity under Robolectric through its start, the kiosk lock, the no-network and
 * server-error screens with their WiFi paths, registration and store assignment, the log writer,
 * the boot start, the brightness schedule and video playback. Each test gets a fresh TestHost,
 * which the RuleChain applies before the empty Compose rule, so the keystore, network, backend and
 * server setting exist before any activity is built. launch then builds MainActivity from a
 * launcher intent, by default as device owner. Screens are checked through screenText, while idle
 * and waitForScreen move the paused main looper's clock and give real background threads
 * wall-clock time to finish.
 */
package pl.jalvirel.kioskapp

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.service.HeartbeatManager
import pl.jalvirel.kioskapp.service.ScreenScheduleService
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new instance is made for each test, and its before() clears the app's singletons and
     * starts a new backend, so no test sees another's tokens, logs or store.
     */
    private val host = TestHost()

    /**
     * The rule is empty because Robolectric launches the activity, not the rule. The rule only
     * reads and drives whatever Compose content that activity shows.
     */
    @OptIn(ExperimentalTestApi::class)
    private val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * host is the outer rule, so its before() runs ahead of the Compose rule and its after() runs
     * last, once the Compose rule has finished. This keeps the backend and server property alive
     * for the whole test.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Both are getters, so each access asks for the current test's application and its
     * DevicePolicyManager, not one captured when the field was built.
     */
    private val app get() = host.app
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)

    /**
     * The device owner is set before setup(), which runs create, start and resume. The activity
     * therefore already sees the ownership when it first runs. Passing false launches a plain app.
     */
    private fun launch(deviceOwner: Boolean = true): MainActivity {
        if (deviceOwner) shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskDeviceAdminReceiver::class.java))
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, MainActivity::class.java))
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    /**
     * This moves the paused main looper's virtual clock forward by millis and runs every task that
     * falls due, then waits for Compose to settle. Threads running on real time are not sped up.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /**
     * Each round moves the virtual clock 100 ms and sleeps 20 ms of real time, so both delayed
     * main-thread work and background threads can progress. After 15 s of wall time the check
     * fails and prints what the screen shows.
     */
    private fun waitForScreen(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (!screenText(compose).contains(text)) {
            check(System.currentTimeMillis() < end) { "no \"$text\" in: ${screenText(compose)}" }
            idle(100)
            Thread.sleep(20)
        }
    }

    @Test
    fun startSetsUpTheTabletAndShowsTheStateScreen() {
        val activity = launch()
        // assertEquals compares the whole screen text, so directly after setup the first frame
        // must show this one line and nothing else.
        assertEquals("Inicjalizacja aplikacji...", screenText(compose))
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(0, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(SettingsManager(app).isKioskModeEnabled())
        // nextStartedService removes each queued intent as it reads it. any stops at the first
        // match, so intents queued after the schedule service stay in the queue.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == ScreenScheduleService::class.java.name })
        // The test stores no tokens, so the start flow has to end on the registration screen.
        waitForScreen("Rejestracja urządzenia")
        // The log writer flushes its queue every 30 s.
        host.await(40_000) { AppLoggingManager.getInstance(app).getAllLogFiles().any { it.readText().contains("KioskApp MainActivity started") } }
    }

    @Test
    fun deviceOwnerLocksTheTaskAndKioskKeysAreConsumedUntilTheSettingIsOff() {
        val activity = launch()
        // One virtual second gives the activity time to enter lock task mode before the checks
        // that follow.
        idle(1_000)
        val activityManager = app.getSystemService(ActivityManager::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(ComponentName(app, KioskDeviceAdminReceiver::class.java)))
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(home, 0)?.activityInfo?.name)
        // A return value of true means the activity consumed the key, and this must hold for every
        // key in the list.
        for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP)) {
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        }
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        // Only the setting changes and the activity is not relaunched, so the back handler must
        // read the setting again on each press.
        SettingsManager(app).setKioskModeEnabled(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noInternetOffersRetryAndWifiSettingsThenKioskComesBack() {
        // With the network cut, the capabilities keep TRANSPORT_WIFI but lose INTERNET and
        // VALIDATED.
        host.setNetwork(connected = false)
        val activity = launch()
        waitForScreen("Brak połączenia z internetem")
        val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        idle(1_000)

        // To show the WiFi panel, the activity has to leave lock task mode and clear its lock-task
        // packages, and both are checked before the panel intent.
        compose.onNodeWithText("Skonfiguruj WiFi").performClick()
        idle(600)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, app.getSystemService(ActivityManager::class.java).lockTaskModeState)
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)

        // Fifteen virtual minutes run any delayed re-lock the activity has scheduled. The test
        // only bounds that delay by this span.
        idle(15 * 60_000L)
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.getSystemService(ActivityManager::class.java).lockTaskModeState)

        // The network comes back before the retry, so the retry can reach the backend and move on
        // to registration.
        host.setNetwork(connected = true)
        compose.onNodeWithText("Ponów próbę").performClick()
        waitForScreen("Rejestracja urządzenia")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unreachableServerShowsTheErrorAndItsWifiSetupListsNetworks() {
        // Nothing normally listens on port 1 on loopback, so every request fails. This replaces
        // the property TestHost set, and TestHost.after clears it.
        System.setProperty(ApiManager.SERVER_URL_PROPERTY, "http://127.0.0.1:1/")
        val wifi = app.getSystemService(WifiManager::class.java)
        // There are two networks: one open ([ESS]) and one secured with WPA2-PSK. Only the secured
        // one should ask for a password.
        shadowOf(wifi).setScanResults(listOf(
            ScanResult().apply { SSID = "Sklep-Goscie"; BSSID = "00:11:22:33:44:55"; capabilities = "[ESS]"; level = -50 },
            ScanResult().apply { SSID = "Sklep-Biuro"; BSSID = "00:11:22:33:44:66"; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -60 }
        ))
        launch()
        waitForScreen("Nie można połączyć z serwerem")
        compose.onNodeWithText("Ponów próbę").assertExists()

        compose.onNodeWithText("Sprawdź WiFi").performClick()
        waitForScreen("Sklep-Goscie")
        compose.onNodeWithText("Sklep-Biuro").performClick()
        idle(100)
        compose.onNodeWithText("Połącz z siecią").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("tajne")
        compose.onNodeWithText("Połącz").performClick()
        // Connecting is given 5.5 virtual seconds. After that the screen must point the user to
        // the system WiFi settings.
        idle(5_500)
        waitForScreen("przez Ustawienia → WiFi")

        compose.onNodeWithContentDescription("Wróć").performClick()
        waitForScreen("Nie można połączyć z serwerem")
    }

    @Test
    fun registrationStoresTheTokensAndAssigningAStoreGoesToReady() {
        launch()
        waitForScreen("Rejestracja urządzenia")
        // A wrong activation password must leave the device unregistered and show the error. The
        // correct one below is the same password registerAndAssign uses.
        compose.onNode(hasSetTextAction()).performTextInput("zle-haslo")
        compose.onNodeWithText("Zarejestruj").performClick()
        waitForScreen("Nieprawidłowe hasło aktywacyjne")

        compose.onNode(hasSetTextAction()).performTextReplacement("KIOSK-2026")
        compose.onNodeWithText("Zarejestruj").performClick()
        waitForScreen("Przypisanie sklepu")
        assertTrue(TokenManager(app).isDeviceRegistered())
        // Once registration succeeds the serial must be stored, and the backend must already have
        // heartbeats under that serial.
        val serial = TokenManager(app).getDeviceSerial()!!
        assertTrue(host.backend.device(serial).heartbeats.isNotEmpty())

        // After 500 ms a two-letter query must list no store, while the full city name lists at
        // least the two stores checked below.
        compose.onNode(hasSetTextAction()).performTextInput("Wa")
        idle(500)
        assertFalse(screenText(compose).contains("Salon Warszawa"))
        compose.onNode(hasSetTextAction()).performTextReplacement("Warszawa")
        waitForScreen("Salon Warszawa Mokotów")
        assertTrue(screenText(compose).contains("Salon Warszawa Centrum"))
        // The store is chosen by tapping its name. The id 102 must then match both in local
        // settings and in the backend's record for the serial, and heartbeats must be running.
        compose.onNodeWithText("Salon Warszawa Mokotów").performClick()
        waitForScreen("Motorola")
        assertEquals(102, SettingsManager(app).getAssignedStore()?.id)
        assertEquals(102, host.backend.device(serial).store.get("id").asInt)
        assertTrue(HeartbeatManager(app).isHeartbeatRunning())
    }

    @Test
    fun stoppingTheLogWritesItsQueuedLinesAndARestartWritesAgain() {
        // TestHost cleared the singleton, so this is a fresh log manager.
        val logging = AppLoggingManager.getInstance(app)
        val written = { line: String -> logging.getAllLogFiles().any { it.readText().contains(line) } }
        // stopLogging must write the queued line before it returns, since the assertion follows
        // with no waiting.
        logging.logEvent("TEST", "przed zatrzymaniem")
        logging.stopLogging()
        assertTrue(written("przed zatrzymaniem"))
        // After a restart the line is written only on the writer's next flush, so the test waits
        // with await instead of asserting at once.
        logging.startLogging()
        logging.logEvent("TEST", "po ponownym starcie")
        host.await(40_000) { written("po ponownym starcie") }
    }

    @Test
    fun bootStartsMainActivityAfterTheDelay() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The launch must come between 4 and 6 virtual seconds after the boot broadcast. None has
        // started at 4 s, one has by 6 s.
        app.sendBroadcast(boot)
        idle(4_000)
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        // The receiver keeps its broadcast open until the delayed launch, so the process stays alive.
        val pending = shadowOf(shadowOf(app).getReceiversForIntent(boot).single() as BootReceiver).originalPendingResult
        // The shadow's future completes when the receiver finishes its pending result, so isDone
        // shows whether the broadcast is still open.
        val finished = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBroadcastPendingResult>(pending).future
        assertFalse(finished.isDone)
        idle(2_000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(finished.isDone)
    }

    @Test
    fun outsideTheScheduleTheScreenLocksAfter30Seconds() {
        // The window runs from one to two hours from now, so the present moment lies outside it.
        SettingsManager(app).updateBrightnessSchedule(hoursFromNow(1), hoursFromNow(2))
        val activity = launch()
        // wakeLock is a private field of the activity, read through reflection.
        val keepOn = MainActivity::class.java.getDeclaredField("wakeLock").apply { isAccessible = true }
            .get(activity) as android.os.PowerManager.WakeLock
        assertTrue(keepOn.isHeld)
        // The lock must still be held at 29 virtual seconds and released by 31, which brackets the
        // 30-second delay.
        idle(29_000)
        assertTrue(keepOn.isHeld)
        idle(2_000)
        assertFalse(keepOn.isHeld)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "pl.jalvirel.kioskapp.SCREEN_DEACTIVATED" })
    }

    @Test
    fun insideTheScheduleAScreenOffIsFollowedByAWakeUp() {
        // The window runs from an hour ago to an hour from now, so the present moment lies inside
        // it.
        SettingsManager(app).updateBrightnessSchedule(hoursFromNow(-1), hoursFromNow(1))
        val activity = launch()
        // getLatestWakeLock returns the lock created most recently, here the one the activity made
        // during launch.
        val wakeUp = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock()
        // Acquiring it must turn the screen on, not only keep it on.
        assertTrue(org.robolectric.util.ReflectionHelpers.getField<Int>(wakeUp, "mFlags") and android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP != 0)
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(100)
        assertFalse(wakeUp.isHeld)
        // The re-acquire is checked after 2.5 s of real time plus a short idle, not only after
        // virtual time.
        Thread.sleep(2_500)
        idle(100)
        assertTrue(wakeUp.isHeld)
    }

    @Test
    fun theVideoScreenPlaysTheActiveMediaAndTheSchedulePausesIt() {
        // Registration and store 101 send launch past setup to the content screens.
        host.registerAndAssign()
        val media = pl.jalvirel.kioskapp.media.LocalMediaManager(app)
        // A file is written at media 11's path with READY metadata, so the player finds playable
        // local media for that id.
        java.io.File(media.getMediaFilePath(11)).apply { parentFile?.mkdirs(); writeText("wideo") }
        media.saveMediaMetadata(pl.jalvirel.kioskapp.media.LocalMediaManager.LocalMediaMetadata(
            11, "Promocja", "", media.getMediaFilePath(11), 5, 0, 0, pl.jalvirel.kioskapp.media.LocalMediaManager.MediaStatus.READY))
        launch()
        val logs = { org.robolectric.shadows.ShadowLog.getLogsForTag("KioskApp").map { it.msg } }
        val end = System.currentTimeMillis() + 15_000
        // Playback is detected through the KioskApp log tag, polled for up to 15 s of real time.
        while (logs().none { it.contains("LocalPlayer created and started for media 11") }) {
            check(System.currentTimeMillis() < end) { "no player for media 11" }
            idle(100)
        }
        // While the video plays, the ready screen's text must not be shown.
        assertFalse(screenText(compose).contains("Motorola"))

        // Moving the window to outside the present makes the schedule service deactivate the
        // screen.
        SettingsManager(app).updateBrightnessSchedule(hoursFromNow(1), hoursFromNow(2))
        // first throws if no start request for the schedule service was queued. A new service
        // instance is then run with that intent.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ScreenScheduleService::class.java.name }
        Robolectric.buildService(ScreenScheduleService::class.java, start).create().startCommand(0, 1)
        idle(100)
        assertTrue(logs().any { it.contains("Player paused due to SCREEN_DEACTIVATED") })
    }
}
