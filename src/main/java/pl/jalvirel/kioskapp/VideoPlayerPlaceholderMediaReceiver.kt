/*
 * Broadcast receiver that, for the media downloaded action, increments a shared Compose counter so
 * its readers see a new value; any other or null intent is ignored.
 */
package pl.jalvirel.kioskapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState

internal class VideoPlayerPlaceholderMediaReceiver(
    private val localRefreshTrigger: MutableState<Int>,
) : BroadcastReceiver() {

    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        try {
            if (intent?.action == "pl.jalvirel.kioskapp.MEDIA_DOWNLOADED") {
                Log.d("KioskApp", "Media downloaded broadcast received, refreshing player")
                // Each broadcast adds one, e.g. 4 becomes 5, so repeated downloads always produce
                // a changed value.
                localRefreshTrigger.value = localRefreshTrigger.value + 1
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Error in media downloaded receiver", e)
        }
    }
}
