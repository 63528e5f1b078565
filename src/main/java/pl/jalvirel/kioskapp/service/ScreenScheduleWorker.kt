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
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import pl.jalvirel.kioskapp.storage.SettingsManager

class ScreenScheduleWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "ScreenScheduleWorker"
        private const val SCREEN_SCHEDULE_WORK_NAME = "screen_schedule_work"

        fun schedulePeriodicWork(context: Context) {
            val constraints = Constraints.Builder()
                .build()

            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val workRequest = PeriodicWorkRequest.Builder(
                ScreenScheduleWorker::class.java,
                15, TimeUnit.MINUTES // Sprawdzaj co 15 minut
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an existing schedule as it is, so calling this on every start neither
            // duplicates nor resets the timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                SCREEN_SCHEDULE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )

            Log.d(TAG, "Scheduled periodic screen schedule checks")
        }

        fun cancelPeriodicWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(SCREEN_SCHEDULE_WORK_NAME)
            Log.d(TAG, "Cancelled periodic screen schedule checks")
        }
    }

    override suspend fun doWork(): Result {
        return try {
            val settingsManager = SettingsManager(applicationContext)
            val startTime = settingsManager.getBrightnessScheduleStart()
            val endTime = settingsManager.getBrightnessScheduleEnd()

            Log.d(TAG, "Raw schedule times: '$startTime' - '$endTime'")

            // Clean up potential formatting issues
            val cleanStartTime = startTime.take(5) // Take only HH:mm
            val cleanEndTime = endTime.take(5)

            val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
            val currentTime = LocalTime.now()
            // Parsing throws unless the trimmed text is exactly two-digit HH:mm; for example
            // "8:00" or an empty string fails and ends in retry.
            val scheduleStart = LocalTime.parse(cleanStartTime, timeFormatter)
            val scheduleEnd = LocalTime.parse(cleanEndTime, timeFormatter)
            // isAfter(start minus 1 minute) makes the start minute inclusive, so 08:00 is active,
            // while the end is exclusive, so 18:00 is inactive. When start equals end, the else
            // branch applies and is true all day.
            val shouldBeActive = if (scheduleStart.isBefore(scheduleEnd)) {
                // Same day range: 08:00 - 18:00
                currentTime.isAfter(scheduleStart.minusMinutes(1)) && currentTime.isBefore(scheduleEnd)
            } else {
                // Cross midnight range: 22:00 - 08:00
                currentTime.isAfter(scheduleStart.minusMinutes(1)) || currentTime.isBefore(scheduleEnd)
            }

            Log.d(TAG, "Should be active: $shouldBeActive")

            // One of the two broadcasts is sent on every run, whether or not the state changed
            // since the last run.
            val intent = if (shouldBeActive) {
                Intent("pl.jalvirel.kioskapp.SCREEN_ACTIVATED")
            } else {
                Intent("pl.jalvirel.kioskapp.SCREEN_DEACTIVATED")
            }
            applicationContext.sendBroadcast(intent)

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error in screen schedule check", e)
            // Any failure, including stored times that can't be parsed, asks WorkManager to run
            // this work again with backoff.
            Result.retry()
        }
    }
}
