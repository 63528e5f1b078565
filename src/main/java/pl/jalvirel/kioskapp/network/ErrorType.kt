/*
 * Defines four fixed error categories as a plain enum without fields.
 */
package pl.jalvirel.kioskapp.network

/**
 * Error categories
 */
enum class ErrorType {
    NETWORK_TIMEOUT,
    UNAUTHORIZED,
    NETWORK_FAILURE,
    UNKNOWN
}
