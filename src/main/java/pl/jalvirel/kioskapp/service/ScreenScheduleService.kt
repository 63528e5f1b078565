/*
 * Checks once a minute on the main thread whether the current time lies within the saved screen-on
 * and screen-off times, and broadcasts only when that answer changes. An update request makes an
 * extra check at once. An error in a check is logged and leaves the last state as it was.
 */
package pl.jalvirel.kioskapp.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import pl.jalvirel.kioskapp.storage.SettingsManager

/**
 * Follows SettingsManager's brightness schedule and sends SCREEN_ACTIVATED or SCREEN_DEACTIVATED
 * when the screen should change state. Replaces ScreenScheduleWorker.
 */
class ScreenScheduleService : Service() {

    companion object {
        private const val TAG = "ScreenScheduleService"
        private const val ACTION_UPDATE_SCHEDULE = "pl.jalvirel.kioskapp.UPDATE_SCHEDULE"
        private const val CHECK_INTERVAL_MS = 60_000L

        fun startService(context: Context) {
            context.startService(Intent(context, ScreenScheduleService::class.java))
        }

        /** Re-reads the schedule at once. */
        fun updateSchedule(context: Context) {
            context.startService(
                Intent(context, ScreenScheduleService::class.java).setAction(ACTION_UPDATE_SCHEDULE)
            )
        }

        /**
         * The schedule rule, ScreenScheduleWorker's too: start minute inclusive, end exclusive, a start
         * after the end crosses midnight, and equal times are active all day.
         */
        fun isWithinSchedule(start: String, end: String, now: LocalTime): Boolean {
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            // take(5) keeps only HH:mm, so a value like 08:00:00 parses as 08:00. Anything
            // unparsable throws, and checkSchedule catches it.
            val scheduleStart = LocalTime.parse(start.take(5), formatter)
            val scheduleEnd = LocalTime.parse(end.take(5), formatter)
            return if (scheduleStart.isBefore(scheduleEnd)) {
                (scheduleStart == LocalTime.MIDNIGHT || now.isAfter(scheduleStart.minusMinutes(1))) && now.isBefore(scheduleEnd)
            } else {
                // For example, 22:00 to 06:00 is active at 23:30 and 05:00 but not at 12:00.
                now.isAfter(scheduleStart.minusMinutes(1)) || now.isBefore(scheduleEnd)
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null before the first check, so the first result always broadcasts.
     */
    private var lastActive: Boolean? = null
    private var checking = false

    private val periodicCheck = object : Runnable {
        override fun run() {
            checkSchedule()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The first start of an instance only begins the loop, whose first run checks at once;
        // this holds even if an update request arrives first.
        if (!checking) {
            checking = true
            handler.post(periodicCheck)
        } else if (intent?.action == ACTION_UPDATE_SCHEDULE) {
            checkSchedule()
        }
        // If the system kills the service, it may recreate it with a null intent, and the new
        // instance starts its loop again.
        return START_STICKY
    }

    private fun checkSchedule() {
        try {
            // Built on each check, so changed settings are picked up by the next check.
            val settingsManager = SettingsManager(applicationContext)
            val active = isWithinSchedule(
                settingsManager.getBrightnessScheduleStart(),
                settingsManager.getBrightnessScheduleEnd(),
                LocalTime.now()
            )
            if (active != lastActive) {
                lastActive = active
                Log.d(TAG, "Screen should be active: $active")
                val action = if (active) {
                    "pl.jalvirel.kioskapp.SCREEN_ACTIVATED"
                } else {
                    "pl.jalvirel.kioskapp.SCREEN_DEACTIVATED"
                }
                sendBroadcast(Intent(action))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in screen schedule check", e)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(periodicCheck)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
