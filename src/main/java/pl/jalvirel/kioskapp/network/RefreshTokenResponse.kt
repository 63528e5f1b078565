package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Response data for token refresh
 */
data class RefreshTokenResponse(
    @SerializedName("access_token")
    val accessToken: String
)
