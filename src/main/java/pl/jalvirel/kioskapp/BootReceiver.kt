/*
 * Starts MainActivity five seconds after a boot-completed or quick-boot broadcast, retrying with
 * growing delays when the package is disabled, reported as frozen, or the start throws. onReceive
 * calls goAsync and keeps the pending result in a field so the broadcast stays open across the
 * coroutine delays. It is finished after a successful start, after a security error not mentioning
 * "frozen", or once retries run out. Coroutines run on the main dispatcher under a supervisor job,
 * so one failed child does not cancel later retries.
 */
package pl.jalvirel.kioskapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Keeps the process alive for the delayed launch; finished once the launch succeeds or ends. */
    private var pendingResult: PendingResult? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Log.e("KioskApp", "BootReceiver received null context or intent")
            return
        }
        
        Log.d("KioskApp", "BootReceiver received: ${intent.action}")
        
        try {
            val action = intent.action
            if (action == Intent.ACTION_BOOT_COMPLETED || action == "android.intent.action.QUICKBOOT_POWERON") {
                Log.d("KioskApp", "Boot completed, starting app")
                // goAsync is only valid inside onReceive; the result is finished later from
                // launchAppWithRetry or retryLaunch, not here.
                pendingResult = goAsync()
                
                launchAppWithDelay(context, 5000) // 5 second delay
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Error in BootReceiver", e)
        }
    }
    
    private fun launchAppWithDelay(context: Context, delayMs: Long) {
        scope.launch {
            delay(delayMs)
            launchAppWithRetry(context, 0)
        }
    }
    
    private fun launchAppWithRetry(context: Context, attempt: Int) {
        try {
            // Check if app is enabled first
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            
            // A disabled package is treated as temporary and retried rather than ending the chain.
            if (packageInfo.applicationInfo == null || !packageInfo.applicationInfo!!.enabled) {
                Log.w("KioskApp", "Package is not enabled, attempt $attempt")
                retryLaunch(context, attempt)
                return
            }
            
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            
            context.startActivity(intent)
            // attempt is zero-based, so a first-try success logs 0.
            Log.d("KioskApp", "App launched successfully after $attempt attempts")
            pendingResult?.finish()
        } catch (e: SecurityException) {
            // Only a message containing "frozen" is retried; any other security error ends the
            // chain at once.
            if (e.message?.contains("frozen") == true) {
                Log.w("KioskApp", "Package is frozen, attempt $attempt")
                retryLaunch(context, attempt)
            } else {
                Log.e("KioskApp", "Security exception launching app", e)
                pendingResult?.finish()
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to launch app, attempt $attempt", e)
            retryLaunch(context, attempt)
        }
    }
    
    private fun retryLaunch(context: Context, attempt: Int) {
        // attempt starts at 0, so the first try plus retries 1 to 5 gives at most six tries.
        if (attempt < 5) { // Max 5 retries
            // Waits of 2, 4, 6, 8 and 10 s add up to at most 30 s after the initial 5 s wait.
            val delay = (attempt + 1) * 2000L // Linear backoff
            Log.d("KioskApp", "Retrying app launch in ${delay}ms")
            scope.launch {
                delay(delay)
                launchAppWithRetry(context, attempt + 1)
            }
        } else {
            Log.e("KioskApp", "Failed to launch app after 5 attempts, giving up")
            pendingResult?.finish()
        }
    }
}
