package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Data class pentru informațiile despre actualizările disponibile
 */
data class UpdateInfo(
    @SerializedName("update_available") val updateAvailable: Boolean,
    @SerializedName("update_id") val updateId: Int? = null,
    val version: String? = null,
    @SerializedName("build_number") val buildNumber: Int? = null,
    @SerializedName("is_mandatory") val isMandatory: Boolean? = null
)
