/*
 * Gson model of heartbeat media changes: active item, queued items, integer IDs to remove, and a
 * flag requesting sync.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

data class MediaInfo(
    @SerializedName("active_media") val activeMedia: MediaItem? = null,
    @SerializedName("upcoming_media") val upcomingMedia: List<MediaItem> = emptyList(),
    @SerializedName("media_to_remove") val mediaToRemove: List<Int> = emptyList(),
    @SerializedName("sync_required") val syncRequired: Boolean = false
)
