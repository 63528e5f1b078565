package pl.jalvirel.kioskapp.game.data

import pl.jalvirel.kioskapp.game.data.model.TriviaItem

/**
 * Dane gry z serwera
 */
internal data class GameTriviaData(
    val version: String,
    val lastUpdated: Long,
    val cards: List<ServerCardData>,
    val trivia: List<TriviaItem>,
    val checksum: String
)
