package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Request body for exchanging a refresh token for an access token
 */
data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String
)
