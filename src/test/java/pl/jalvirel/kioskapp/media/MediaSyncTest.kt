/*
 * Runs media syncing end to end against the backend that the host rule serves. A heartbeat or a
 * direct start makes MediaDownloadService fetch files, check their SHA-256 and record their status
 * through LocalMediaManager. Because the work runs in the background, each test polls with
 * host.await until the expected status appears.
 */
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.jalvirel.kioskapp.TestHost
import pl.jalvirel.kioskapp.network.MediaItem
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
        // Item 7 gets both a file and READY metadata, and the heartbeat's answer must remove both.
        File(media.getMediaFilePath(7)).apply { parentFile?.mkdirs(); writeText("old") }
        media.saveMediaMetadata(LocalMediaManager.LocalMediaMetadata(7, "Stara", "", media.getMediaFilePath(7), 3, 0, 0, LocalMediaManager.MediaStatus.READY))
        val videoReady = mutableListOf<Int>()
        // VIDEO_READY comes through LocalBroadcastManager; a missing video_id is recorded as -1.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                videoReady += intent.getIntExtra("video_id", -1)
            }
        }, IntentFilter("pl.jalvirel.kioskapp.VIDEO_READY"))

        HeartbeatManager(host.app).forceHeartbeat()
        host.await { media.getMediaById(11)?.status == LocalMediaManager.MediaStatus.READY && media.getMediaById(12)?.status == LocalMediaManager.MediaStatus.READY }

        // The stored copy must be byte-for-byte the file the backend serves.
        assertArrayEquals(File("stubs/backend/data/media/promo_winter.mp4").readBytes(), File(media.getMediaFilePath(11)).readBytes())
        assertEquals(11, media.getActiveMediaForCurrentTime()?.id)
        assertNull(media.getMediaById(7))
        assertFalse(File(media.getMediaFilePath(7)).exists())
        host.await { videoReady.containsAll(listOf(11, 12)) }
        // MEDIA_DOWNLOADED is looked for among the application's own sent broadcasts, which the
        // shadow records, unlike the local VIDEO_READY.
        assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == "pl.jalvirel.kioskapp.MEDIA_DOWNLOADED" && it.getIntExtra("media_id", -1) == 11 })
    }

    private val promoFile = File("stubs/backend/data/media/promo_winter.mp4")
    /**
     * The checksum defaults to the file's real SHA-256, so a download with the default should pass
     * the check.
     */
    private fun promo(checksum: String = pl.jalvirel.kioskapp.stubs.BackendStandIn.sha256(promoFile.toPath())) =
        MediaItem(11, "Promocja zimowa", checksum, promoFile.length(), 0, host.backend.url() + "files/media/promo_winter.mp4")

    @Test
    fun aDownloadWhoseChecksumDiffersIsNotMadeReady() {
        host.registerAndAssign()
        val media = LocalMediaManager(host.app)
        // A checksum other than the file's: the item ends CORRUPTED and the downloaded file is
        // deleted.
        MediaDownloadService.startDownload(host.app, promo(checksum = "0".repeat(64)))
        host.await { media.getMediaById(11)?.status == LocalMediaManager.MediaStatus.CORRUPTED }
        assertFalse(File(media.getMediaFilePath(11)).exists())
    }

    @Test
    fun aCancelledDownloadIsDownloadedWhenRequestedAgain() {
        host.registerAndAssign()
        val media = LocalMediaManager(host.app)
        // With the network off, the three intents queue up without downloading anything.
        host.setNetwork(connected = false)
        val service = Robolectric.buildService(MediaDownloadService::class.java).create()
        MediaDownloadService.startDownload(host.app, promo())
        MediaDownloadService.cancelDownload(host.app, 11)
        MediaDownloadService.startDownload(host.app, promo())
        // nextStartedService hands out the queued start, cancel and start in order, each with its
        // own startId. After the network returns, the second start must still download despite the
        // cancel before it.
        for (startId in 1..3) service.withIntent(shadowOf(host.app).nextStartedService).startCommand(0, startId)
        host.setNetwork(connected = true)
        host.await { media.getMediaById(11)?.status == LocalMediaManager.MediaStatus.READY }
    }
}
