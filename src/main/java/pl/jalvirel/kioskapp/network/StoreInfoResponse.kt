package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Response pentru API-ul care obține informații despre magazinul kiosk
 */
data class StoreInfoResponse(
    val name: String,
    val address: String,
    val city: String,
    @SerializedName("postal_code") val postalCode: String,
    val country: String,
    @SerializedName("store_chain") val storeChain: String,
    @SerializedName("store_number") val storeNumber: String,
    val voivodeship: String,
    @SerializedName("last_updated") val lastUpdated: Long
)
