/*
 * Generic envelope pairing a success flag and message with optional data.
 */
package pl.jalvirel.kioskapp.network

data class ApiResponse<T>(
    val success: Boolean,
    val message: String,
    val data: T? = null
)
