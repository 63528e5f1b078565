/*
 * Gives callers one place to start, stop and query the heartbeat, handing the first three requests
 * to companion functions of HeartbeatWorker. forceHeartbeat bypasses those functions and enqueues
 * a single HeartbeatWorker run directly through WorkManager.
 */
package pl.jalvirel.kioskapp.service

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class HeartbeatManager(private val context: Context) {
    
    companion object {
        private const val TAG = "HeartbeatManager"
    }
    
    fun startHeartbeat() {
        HeartbeatWorker.startHeartbeatService(context)
        Log.d(TAG, "Heartbeat service started")
    }
    
    fun stopHeartbeat() {
        HeartbeatWorker.stopHeartbeatService(context)
        Log.d(TAG, "Heartbeat service stopped")
    }
    
    fun isHeartbeatRunning(): Boolean {
        return HeartbeatWorker.isHeartbeatServiceRunning(context)
    }
    
    /**
     * The run waits only for a connected network. Because the unique name "force_heartbeat" uses
     * REPLACE, a second call made before the first run starts cancels the pending request and
     * queues the new one, so rapid calls collapse into one run.
     */
    fun forceHeartbeat() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        val workRequest = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
            .setConstraints(constraints)
            .addTag("ImmediateHeartbeat")
            .build()
        
        WorkManager.getInstance(context).enqueueUniqueWork(
            "force_heartbeat",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
        
        Log.d(TAG, "Immediate heartbeat triggered (no delay)")
    }
}
