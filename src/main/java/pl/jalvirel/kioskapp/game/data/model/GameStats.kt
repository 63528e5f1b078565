package pl.jalvirel.kioskapp.game.data.model

import pl.jalvirel.kioskapp.game.domain.DifficultyLevel

/**
 * Statystyki ukończonej gry.
 */
data class GameStats(
    val difficulty: DifficultyLevel,
    val moves: Int,
    val timeSeconds: Int,
    val completedAt: Long = System.currentTimeMillis()
) {
    /** Formatted time string (MM:SS) */
    fun formatTime(): String {
        val mins = timeSeconds / 60
        val secs = timeSeconds % 60
        // Minutes are not wrapped into hours, so 3725 s gives "62:05".
        return "%02d:%02d".format(mins, secs)
    }
    
    /** Efficiency score (lower moves relative to pairs is better) */
    fun calculateEfficiency(): Int {
        val minMoves = difficulty.totalPairs // Perfect game: 1 move per pair
        // Example: 8 pairs in 10 moves gives 80, so 2 stars. With zero moves the division gives
        // Infinity, which is clamped to 100.
        return ((minMoves.toFloat() / moves) * 100).toInt().coerceIn(0, 100)
    }
    
    /** Star rating based on performance */
    val starRating: Int
        get() {
            val efficiency = calculateEfficiency()
            return when {
                efficiency >= 90 -> 3
                efficiency >= 70 -> 2
                else -> 1
            }
        }
}
