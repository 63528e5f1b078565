/*
 * Grid sizes for each difficulty, with the card and pair counts derived from rows and columns.
 */
package pl.jalvirel.kioskapp.game.domain

enum class DifficultyLevel(val rows: Int, val cols: Int, val displayName: String) {
    EASY(3, 4, "Łatwy"),
    MEDIUM(4, 4, "Średni"),
    HARD(4, 6, "Trudny");

    val totalCards: Int get() = rows * cols
    val totalPairs: Int get() = totalCards / 2

    companion object {
        /**
         * Case-insensitive lookup by enum name, so "easy" gives EASY; display names and unknown
         * names return null.
         */
        fun fromString(name: String): DifficultyLevel? =
            values().find { it.name.equals(name, ignoreCase = true) }
    }
}
