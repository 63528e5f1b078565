/*
 * Holds one connection check result; errorMessage defaults to null when omitted.
 */
package pl.jalvirel.kioskapp.ui

data class ConnectionQuality(
    val pingLatency: Long,
    val serverReachable: Boolean,
    val dnsWorking: Boolean,
    val qualityRating: String,
    val errorMessage: String? = null
)
