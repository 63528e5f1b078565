/*
 * Checks how ScreenScheduleService reads the brightness schedule from SettingsManager and which
 * SCREEN_ACTIVATED or SCREEN_DEACTIVATED broadcasts it sends. Robolectric runs no service by
 * itself, so each test builds the service with its controller and delivers start intents by hand.
 */
package pl.jalvirel.kioskapp.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.jalvirel.kioskapp.hoursFromNow
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ScreenScheduleServiceTest {
    companion object {
        private const val ACTIVATED = "pl.jalvirel.kioskapp.SCREEN_ACTIVATED"
        private const val DEACTIVATED = "pl.jalvirel.kioskapp.SCREEN_DEACTIVATED"
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * The action of every broadcast the application has sent so far, in order.
     */
    private fun broadcasts() = shadowOf(app).broadcastIntents.map { it.action }

    /**
     * Starts a fresh service with no intent, then runs work posted to the main looper before
     * reading the broadcasts.
     */
    private fun startWithSchedule(start: String, end: String): List<String?> {
        SettingsManager(app).updateBrightnessSchedule(start, end)
        Robolectric.buildService(ScreenScheduleService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        return broadcasts()
    }

    @Test
    fun updateScheduleRereadsAtOnceAndSendsOnlyChanges() {
        // The window runs from an hour ago to an hour ahead, so the first start sends ACTIVATED.
        SettingsManager(app).updateBrightnessSchedule(hoursFromNow(-1), hoursFromNow(1))
        ScreenScheduleService.startService(app)
        val service = Robolectric.buildService(ScreenScheduleService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()

        // Moves the window into the future, so the first update turns the screen off. The second
        // update finds no change and must send nothing, so only two broadcasts are expected.
        SettingsManager(app).updateBrightnessSchedule(hoursFromNow(1), hoursFromNow(2))
        ScreenScheduleService.updateSchedule(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        ScreenScheduleService.updateSchedule(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)

        assertEquals(listOf(ACTIVATED, DEACTIVATED), broadcasts())
    }

    @Test
    fun scheduleExcludingNowDeactivates() {
        assertEquals(listOf(DEACTIVATED), startWithSchedule(hoursFromNow(1), hoursFromNow(2)))
    }

    @Test
    fun scheduleCrossingMidnightIncludesBothEnds() {
        // start after end: active from start through midnight until end, so only [end, start) is off
        assertEquals(listOf(ACTIVATED), startWithSchedule(hoursFromNow(-1), hoursFromNow(-2)))
    }

    @Test
    fun aScheduleStartingAtMidnightIsActiveUntilItsEnd() {
        // A start of 00:00 is not a window across midnight: 03:00 lies inside it and 09:00 past
        // its end.
        assertTrue(ScreenScheduleService.isWithinSchedule("00:00", "08:00", java.time.LocalTime.of(3, 0)))
        assertFalse(ScreenScheduleService.isWithinSchedule("00:00", "08:00", java.time.LocalTime.of(9, 0)))
    }

    @Test
    fun scheduleCrossingMidnightExcludesTheGap() {
        // The start is after the end, so the window wraps midnight, and now lies in the gap from
        // the end to the start.
        assertEquals(listOf(DEACTIVATED), startWithSchedule(hoursFromNow(1), hoursFromNow(-1)))
    }
}
