package pl.jalvirel.kioskapp.game.data.model

import pl.jalvirel.kioskapp.game.domain.DifficultyLevel

/**
 * Kontener zawartości gry.
 */
data class GameContent(
    /** Wersja paczki zawartości */
    val version: String,
    /** Data publikacji */
    val publishedAt: String,
    /** Lista kart */
    val cards: List<CardAsset>,
    /** Lista trivia */
    val trivia: List<TriviaItem>
) {
    /** Czy to paczka bundled (startowa) */
    val isBundled: Boolean
        get() = version.contains("bundled", ignoreCase = true)
    
    /**
     * Zwraca losowe karty dla danego poziomu trudności.
     * Każda karta występuje dwukrotnie (para).
     */
    fun getRandomCardsForGame(difficulty: DifficultyLevel): List<CardAsset> {
        val totalPairs = difficulty.totalPairs
        // take() returns fewer than totalPairs when cards is short, so the board shrinks; an empty
        // pack yields an empty list.
        val selectedCards = cards.shuffled().take(totalPairs)
        // Każda karta jest dwukrotnie
        return selectedCards.flatMap { listOf(it, it) }.shuffled()
    }
    
    /**
     * Zwraca losowy tekst trivia dla danego poziomu trudności.
     */
    fun getRandomTriviaForGame(difficulty: DifficultyLevel, excludeIds: List<String> = emptyList()): TriviaItem {
        val available = trivia.filter { it.difficulty == difficulty && it.id !in excludeIds }
        // Fallback order is a random unexcluded item, then the first item of that difficulty even
        // if excluded, then a generated default. This never throws.
        return available.randomOrNull() ?: trivia.firstOrNull { it.difficulty == difficulty }
            ?: TriviaItem.createDefault(difficulty)
    }
    
    /**
     * Sprawdza czy zawartość ma wystarczająco kart dla trudnego poziomu.
     */
    fun hasEnoughCards(): Boolean {
        return cards.size >= DifficultyLevel.HARD.totalPairs
    }
    
    companion object {
        /**
         * Pusta zawartość
         */
        fun empty(): GameContent {
            // The version contains no "bundled", so isBundled is false.
            return GameContent(
                version = "0.0.0-empty",
                publishedAt = "",
                cards = emptyList(),
                trivia = emptyList()
            )
        }
    }
}
