/*
 * Runs periodically through WorkManager to decide whether the screen should be active at the
 * current time and announces the answer as a broadcast. The companion's schedulePeriodicWork must
 * be called once to register the unique periodic job, and cancelPeriodicWork removes it under the
 * same name. Each run reads the start and end times from SettingsManager and passes them to
 * ScreenScheduleService.isWithinSchedule with the current local time.
 */
package pl.jalvirel.kioskapp.service

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.time.LocalTime
import java.util.concurrent.TimeUnit

import pl.jalvirel.kioskapp.storage.SettingsManager

class ScreenScheduleWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "ScreenScheduleWorker"
        private const val SCREEN_SCHEDULE_WORK_NAME = "screen_schedule_work"

        /**
         * KEEP leaves an already enqueued job untouched, so calling this again, for example on
         * every app start, neither duplicates the job nor resets its 15-minute cadence. The 15
         * minutes equals WorkManager's minimum periodic interval. The constraints object is empty,
         * so runs do not wait for network or charging.
         */
        fun schedulePeriodicWork(context: Context) {
            val constraints = Constraints.Builder()
                .build()

            val workRequest = PeriodicWorkRequest.Builder(
                ScreenScheduleWorker::class.java,
                15, TimeUnit.MINUTES // Sprawdzaj co 15 minut
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                SCREEN_SCHEDULE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )

            Log.d(TAG, "Scheduled periodic screen schedule checks")
        }

        /**
         * Cancels by the same unique name used when scheduling, so only this periodic job is
         * affected.
         */
        fun cancelPeriodicWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(SCREEN_SCHEDULE_WORK_NAME)
            Log.d(TAG, "Cancelled periodic screen schedule checks")
        }
    }

    /**
     * A fresh SettingsManager is built on every run, so schedule changes saved in between take
     * effect on the next run. Either broadcast is sent on every successful run, even when the
     * state has not changed since the last one. Any exception returns retry, so WorkManager runs
     * the job again after its backoff instead of waiting a full period.
     */
    override suspend fun doWork(): Result {
        return try {
            val settingsManager = SettingsManager(applicationContext)
            val startTime = settingsManager.getBrightnessScheduleStart()
            val endTime = settingsManager.getBrightnessScheduleEnd()

            Log.d(TAG, "Raw schedule times: '$startTime' - '$endTime'")

            // Parsing throws unless the first five characters are exactly two-digit HH:mm; for
            // example "8:00" or an empty string fails and ends in retry.
            val shouldBeActive = ScreenScheduleService.isWithinSchedule(startTime, endTime, LocalTime.now())

            Log.d(TAG, "Should be active: $shouldBeActive")

            val intent = if (shouldBeActive) {
                Intent("pl.jalvirel.kioskapp.SCREEN_ACTIVATED")
            } else {
                Intent("pl.jalvirel.kioskapp.SCREEN_DEACTIVATED")
            }
            applicationContext.sendBroadcast(intent)

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error in screen schedule check", e)
            Result.retry()
        }
    }
}
