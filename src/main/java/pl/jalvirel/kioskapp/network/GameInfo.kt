/*
 * Gson-mapped game update notice: flag, version, and card and trivia resource descriptors.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

data class GameInfo(
    @SerializedName("update_available") val updateAvailable: Boolean,
    val version: String,
    val cards: GameResourceInfo,
    val trivia: GameResourceInfo
)
