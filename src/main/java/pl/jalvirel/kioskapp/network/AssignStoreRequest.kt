package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Request body for store assignment
 */
data class AssignStoreRequest(
    @SerializedName("location_id")
    val locationId: Int
)
