package pl.jalvirel.kioskapp.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.jalvirel.kioskapp.TestHost
import pl.jalvirel.kioskapp.service.HeartbeatManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaSyncTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun heartbeatDownloadsTheActiveAndSoonActiveMediaAndRemovesTheNamedOne() {
        host.registerAndAssign()
        val media = LocalMediaManager(host.app)
        File(media.getMediaFilePath(7)).apply { parentFile?.mkdirs(); writeText("old") }
        media.saveMediaMetadata(LocalMediaManager.LocalMediaMetadata(7, "Stara", "", media.getMediaFilePath(7), 3, 0, 0, LocalMediaManager.MediaStatus.READY))
        val videoReady = mutableListOf<Int>()
        LocalBroadcastManager.getInstance(host.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                videoReady += intent.getIntExtra("video_id", -1)
            }
        }, IntentFilter("pl.jalvirel.kioskapp.VIDEO_READY"))

        HeartbeatManager(host.app).forceHeartbeat()
        host.await { media.getMediaById(11)?.status == LocalMediaManager.MediaStatus.READY && media.getMediaById(12)?.status == LocalMediaManager.MediaStatus.READY }

        assertArrayEquals(File("stubs/backend/data/media/promo_winter.mp4").readBytes(), File(media.getMediaFilePath(11)).readBytes())
        assertEquals(11, media.getActiveMediaForCurrentTime()?.id)
        assertNull(media.getMediaById(7))
        assertFalse(File(media.getMediaFilePath(7)).exists())
        host.await { videoReady.containsAll(listOf(11, 12)) }
        assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == "pl.jalvirel.kioskapp.MEDIA_DOWNLOADED" && it.getIntExtra("media_id", -1) == 11 })
    }
}
