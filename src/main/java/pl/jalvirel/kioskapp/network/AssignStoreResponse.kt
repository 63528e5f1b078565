package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Response for store assignment
 */
data class AssignStoreResponse(
    @SerializedName("tablet_id")
    val tabletId: Int,
    @SerializedName("location_id")
    val locationId: Int,
    @SerializedName("store_name")
    val storeName: String,
    @SerializedName("store_address")
    val storeAddress: String,
    @SerializedName("store_number")
    val storeNumber: String
)
