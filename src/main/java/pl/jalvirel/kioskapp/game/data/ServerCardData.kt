package pl.jalvirel.kioskapp.game.data

/**
 * Serwerowa reprezentacja karty
 */
internal data class ServerCardData(
    val id: String,
    val pairId: String,
    val imageFilename: String,
    val displayName: String,
    val displayOrder: Int
)
