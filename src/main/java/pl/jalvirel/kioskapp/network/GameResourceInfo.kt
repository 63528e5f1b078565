/*
 * Describes one downloadable game resource: its URL, checksum, optional size and update timestamp.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

data class GameResourceInfo(
    val url: String,
    val checksum: String,
    val size: Long? = null,
    @SerializedName("lastUpdated") val lastUpdated: Long
)
