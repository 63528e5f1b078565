package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Response for checking app updates
 */
data class CheckUpdateResponse(
    @SerializedName("update_available")
    val updateAvailable: Boolean,
    val update: AppUpdateDetails? = null,
    @SerializedName("install_status")
    val installStatus: String? = null,
    val paused: Boolean? = null,
    val error: String? = null
)
