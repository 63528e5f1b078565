package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Request body for checking app updates
 */
data class CheckUpdateRequest(
    @SerializedName("current_build_number")
    val currentBuildNumber: Int
)
