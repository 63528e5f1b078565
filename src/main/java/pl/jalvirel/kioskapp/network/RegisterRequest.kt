package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Request body for device registration
 */
data class RegisterRequest(
    @SerializedName("serial_number")
    val serialNumber: String,
    @SerializedName("activation_password")
    val activationPassword: String
)
