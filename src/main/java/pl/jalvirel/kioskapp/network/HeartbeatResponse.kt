/*
 * Gson model of a heartbeat reply; every section has a default, so missing keys leave empty lists
 * or nulls.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
    val tasks: List<Any> = emptyList(),
    val settings: DeviceSettings? = null,
    @SerializedName("media_info") val mediaInfo: MediaInfo? = null,
    @SerializedName("update_info") val updateInfo: UpdateInfo? = null,
    @SerializedName("game_info") val gameInfo: GameInfo? = null
)
