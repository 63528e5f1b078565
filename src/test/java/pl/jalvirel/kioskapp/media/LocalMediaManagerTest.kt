/*
 * Checks how LocalMediaManager picks the media to play now and how its cleanup works. The metadata
 * is saved directly through the manager's own API, with no media files written.
 */
package pl.jalvirel.kioskapp.media

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.jalvirel.kioskapp.media.LocalMediaManager.MediaStatus

@RunWith(RobolectricTestRunner::class)
class LocalMediaManagerTest {
    private val media = LocalMediaManager(ApplicationProvider.getApplicationContext())
    private val now = System.currentTimeMillis()

    private fun save(id: Int, activeFrom: Long, status: MediaStatus, downloadedAt: Long = now) =
        media.saveMediaMetadata(LocalMediaManager.LocalMediaMetadata(id, "Film $id", "", media.getMediaFilePath(id), 1, activeFrom, downloadedAt, status))

    @Test
    fun theLatestReadyItemAlreadyActiveIsChosen() {
        assertNull(media.getActiveMediaForCurrentTime())
        // Two items are already active (since 2 h and 1 h ago) and one starts in 1 h. The later of
        // the active ones, id 2, wins.
        save(1, now - 7_200_000, MediaStatus.READY)
        save(2, now - 3_600_000, MediaStatus.READY)
        save(3, now + 3_600_000, MediaStatus.READY)
        assertEquals(2, media.getActiveMediaForCurrentTime()?.id)
    }

    @Test
    fun anUpcomingItemIsNotPlayedEarlyWhileAnotherDownloads() {
        // A READY item that is not yet active and an active item still DOWNLOADING: neither may be
        // chosen, so the result is null.
        save(1, now + 3_600_000, MediaStatus.READY, downloadedAt = now - 1_000)
        save(2, now - 60_000, MediaStatus.DOWNLOADING)
        assertNull(media.getActiveMediaForCurrentTime())
    }

    @Test
    fun cleanupRemovesOldReplacedItemsButKeepsTheActiveOne() {
        // 40 days in milliseconds. Item 2 becomes active 1 ms after item 1, so it replaces item 1;
        // cleanup drops item 1 and keeps item 2 as the active one.
        val old = now - 40L * 24 * 3_600_000
        save(1, old, MediaStatus.READY, downloadedAt = old)
        save(2, old + 1, MediaStatus.READY, downloadedAt = old)
        media.cleanupExpiredMedia()
        assertNull(media.getMediaById(1))
        assertEquals(2, media.getActiveMediaForCurrentTime()?.id)
    }
}
