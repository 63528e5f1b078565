package pl.jalvirel.kioskapp.game.analytics

import android.util.Log
import pl.jalvirel.kioskapp.game.data.model.GameStats
import pl.jalvirel.kioskapp.game.domain.DifficultyLevel

/**
 * Moduł analityki dla gry w pary.
 */
object GameAnalytics {
    private const val TAG = "GameAnalytics"
    
    /**
     * Loguje rozpoczęcie gry z wybranym poziomem trudności
     */
    fun logGameStarted(difficulty: DifficultyLevel) {
        Log.d(TAG, "Game started - difficulty: ${difficulty.name} (${difficulty.displayName}), grid: ${difficulty.rows}x${difficulty.cols}")
    }
    
    /**
     * Loguje ukończenie gry
     */
    fun logGameCompleted(stats: GameStats) {
        val efficiency = stats.calculateEfficiency()
        val rating = stats.starRating
        // Star rating must stay within 0..3, because a negative count on either side makes repeat
        // throw IllegalArgumentException and the completion log would fail. Example: rating 2
        // gives "★★☆".
        val starsDisplay = "\u2605".repeat(rating) + "\u2606".repeat(3 - rating)
        
        Log.d(TAG, "Game completed - " +
            "difficulty: ${stats.difficulty.name}, " +
            "moves: ${stats.moves}, " +
            "time: ${stats.formatTime()} (${stats.timeSeconds}s), " +
            "efficiency: ${efficiency}%, " +
            "rating: $starsDisplay")
    }
    
    /**
     * Loguje użycie treści z określonej wersji
     */
    fun logContentVersion(version: String, isBundled: Boolean = false) {
        // Callers that omit isBundled are logged as downloaded, since the flag defaults to false.
        val source = if (isBundled) "bundled" else "downloaded"
        Log.d(TAG, "Using game content version: $version ($source)")
    }
    
    /**
     * Loguje błąd aktualizacji treści
     */
    fun logContentUpdateFailed(error: String) {
        // Update failures are logged at error level, while fallback use below is only a warning.
        Log.e(TAG, "Content update failed: $error")
    }
    
    /**
     * Loguje użycie treści zapasowych
     */
    fun logFallbackUsed(reason: String) {
        Log.w(TAG, "Using fallback content: $reason")
    }
    
    /**
     * Loguje rozpoczęcie synchronizacji treści
     */
    fun logContentSyncStarted(currentVersion: String?, targetVersion: String?) {
        // Either version may be null, and string templates print it as null rather than failing.
        Log.d(TAG, "Content sync started - current: $currentVersion, target: $targetVersion")
    }
    
    /**
     * Loguje sukces synchronizacji treści
     */
    fun logContentSyncSuccess(newVersion: String, downloadedAssets: Int) {
        Log.d(TAG, "Content sync successful - version: $newVersion, assets downloaded: $downloadedAssets")
    }
    
    /**
     * Loguje opuszczenie gry przez użytkownika
     */
    fun logGameAbandoned(difficulty: DifficultyLevel, moves: Int, timeSeconds: Int) {
        Log.d(TAG, "Game abandoned - difficulty: ${difficulty.name}, moves: $moves, time: ${timeSeconds}s")
    }
    
    /**
     * Loguje automatyczne zakończenie gry z powodu braku aktywności
     */
    fun logGameTimeout(difficulty: DifficultyLevel, moves: Int, timeSeconds: Int) {
        Log.w(TAG, "Game timeout (inactivity) - difficulty: ${difficulty.name}, moves: $moves, time: ${timeSeconds}s")
    }
}
