/*
 * Gson model of a full trivia payload with its version, timestamp, checksum and items.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

data class GameTriviaResponse(
    val version: String,
    @SerializedName("lastUpdated") val lastUpdated: Long,
    val checksum: String,
    val trivia: List<TriviaItemResponse>
)
