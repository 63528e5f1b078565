package pl.jalvirel.kioskapp.game.data.model

import pl.jalvirel.kioskapp.game.domain.DifficultyLevel

/**
 * Reprezentuje wpis trivia dla gry Memory.
 */
data class TriviaItem(
    /** Unikalny identyfikator */
    val id: String,
    /** Poziom trudności */
    val difficulty: DifficultyLevel,
    /** Zakres czasu gry w sekundach (min) */
    val timeRangeMin: Int,
    /** Zakres czasu gry w sekundach (max) */
    val timeRangeMax: Int,
    /** Tytuł krótkiej informacji */
    val title: String,
    /** Treść trivia */
    val content: String,
    /** URL do ikony (opcjonalne) */
    val iconUrl: String? = null
) {
    /** Sprawdza czy ten wpis pasuje do danego czasu ukończenia */
    fun matchesTime(timeSeconds: Int): Boolean {
        // Both bounds are inclusive. A min greater than max gives an empty range that matches no
        // time.
        return timeSeconds in timeRangeMin..timeRangeMax
    }
    
    /** Sprawdza czy ten wpis jest przeznaczony dla danej trudności i czasu */
    fun matches(difficulty: DifficultyLevel, timeSeconds: Int): Boolean {
        return this.difficulty == difficulty && matchesTime(timeSeconds)
    }
    
    companion object {
        /**
         * Tworzy domyślny wpis trivia dla przypadków gdy brakuje danych
         */
        fun createDefault(difficulty: DifficultyLevel): TriviaItem {
            // The range 0..Int.MAX_VALUE matches any non-negative time. The id comes from the enum
            // name, for example "default_hard" for HARD.
            return TriviaItem(
                id = "default_${difficulty.name.lowercase()}",
                difficulty = difficulty,
                timeRangeMin = 0,
                timeRangeMax = Int.MAX_VALUE,
                title = "Gratulacje!",
                content = "Ukończyłeś grę Memory na poziomie ${difficulty.displayName}!",
                iconUrl = null
            )
        }
    }
}
