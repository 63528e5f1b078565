package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Response data for device registration
 */
data class RegisterResponse(
    @SerializedName("refresh_token")
    val refreshToken: String
)
