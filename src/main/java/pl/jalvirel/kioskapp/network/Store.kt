package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Model pentru reprezentarea unui magazin
 */
data class Store(
    val id: Int,
    val name: String,
    val address: String,
    val city: String,
    @SerializedName("store_number") val storeNumber: String,
    @SerializedName("store_chain") val storeChain: String,
    val voivodeship: String
)
