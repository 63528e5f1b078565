package pl.jalvirel.kioskapp.network

/**
 * Result wrapper pentru operațiile de rețea
 */
sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    /**
     * Result<Nothing> lets one Failure fit any Result<T>; type defaults UNKNOWN.
     */
    data class Failure(val exception: Exception, val errorType: ErrorType = ErrorType.UNKNOWN) : Result<Nothing>()
}
