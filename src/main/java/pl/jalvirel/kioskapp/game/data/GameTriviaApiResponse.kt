package pl.jalvirel.kioskapp.game.data

/**
 * Serwerowa odpowiedź API dla gry w pary
 */
internal data class GameTriviaApiResponse(
    val success: Boolean,
    val message: String,
    val data: GameTriviaData?
)
