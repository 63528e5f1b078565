/*
 * Loads and refreshes the game's card and trivia content, keeping one shared copy in memory. Reads
 * fall through three sources in turn: the in-memory copy, a JSON file previously saved under
 * filesDir for the version recorded in SharedPreferences, and finally a JSON asset bundled with
 * the app. Two download paths refresh the content. One fetches the content JSON and replaces the
 * memory copy. The other fetches a cards ZIP, checks its SHA-256, unpacks the images and adds
 * their local file paths to the memory copy. Both downloads write the result back to disk. Trivia
 * picks come from the memory copy and skip the last two items shown.
 */
package pl.jalvirel.kioskapp.game.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.jalvirel.kioskapp.game.analytics.GameAnalytics
import pl.jalvirel.kioskapp.game.data.model.CardAsset
import pl.jalvirel.kioskapp.game.data.model.GameContent
import pl.jalvirel.kioskapp.game.data.model.TriviaItem
import pl.jalvirel.kioskapp.game.domain.DifficultyLevel
import pl.jalvirel.kioskapp.network.GameResourceInfo

/**
 * Manages game content loading with fallback hierarchy:
 * 1. Cache (memory)
 * 2. Disk cache (app's filesDir)
 * 3. Bundled JSON (assets)
 */
class GameContentManager(private val context: Context) {

    /**
     * Holds the process-wide singleton. Only the first Context passed to getInstance is used;
     * later calls get the existing instance and their context is ignored.
     */
    companion object {
        private const val DEFAULT_CONTENT_FILE = "game_content_default.json"
        private const val TAG = "GameContentManager"

        @Volatile
        private var instance: GameContentManager? = null

        /**
         * Double-checked locking: the unsynchronized read handles the common case, and the second
         * check inside the lock stops two threads that both saw null from building two managers.
         * The application context is stored so that no Activity is held by the singleton.
         */
        fun getInstance(context: Context): GameContentManager =
            instance ?: synchronized(this) {
                instance ?: GameContentManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * DifficultyLevel values in JSON are converted through DifficultyLevelAdapter. This applies to
     * all three sources and to the JSON written by savePersistedContent.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(DifficultyLevel::class.java, DifficultyLevelAdapter())
        .create()
    /**
     * Shared current content. loadGameContent fills it, getRandomTrivia reads it, and both
     * downloads replace it. It is null until the first load or download, and again after
     * clearCache.
     */
    private var cachedContent: GameContent? = null
    /**
     * Ids of recently returned trivia items, oldest first. Trimming in getRandomTrivia keeps at
     * most two entries.
     */
    private val recentTriviaIds = mutableListOf<String>()

    /**
     * Load game content with fallback hierarchy:
     * 1. Memory cache
     * 2. Persisted downloaded content (filesDir)
     * 3. Bundled default content (assets)
     *
     * This ensures downloaded content persists across app restarts.
     */
    suspend fun loadGameContent(): Result<GameContent> {
        // Returns inside let exit the whole function, so each source is tried only when the
        // earlier one yields nothing. loadPersistedContent swallows its own errors and returns
        // null. A failure to read the bundled asset therefore ends up in the catch below as
        // Result.failure.
        return try {
            // Try memory cache first
            cachedContent?.let {
                Log.d(TAG, "🔄 Returning cached content from memory - version: ${it.version}")
                return Result.success(it)
            }

            // Try persisted downloaded content (survives app restarts)
            loadPersistedContent()?.let { content ->
                Log.d(TAG, "💾 Loaded persisted content from disk - version: ${content.version}")
                Log.d(TAG, "📊 Persisted content has ${content.cards.size} cards")
                Log.d(TAG, "🖼️ Cards with localPath: ${content.cards.count { it.localPath != null }}/${content.cards.size}")
                content.cards.take(3).forEach { card ->
                    Log.d(TAG, "📋 Persisted card: id=${card.id}, localPath=${card.localPath}, emoji=${card.emoji}")
                }
                // Caching here means later calls, getRandomTrivia and updateCardsWithLocalPaths
                // all see the disk copy without reading it again.
                cachedContent = content
                return Result.success(content)
            }

            // Fall back to bundled content (only if no downloaded content exists)
            Log.d(TAG, "📦 Loading bundled content (no persisted content available)")
            // Throws IllegalStateException if the asset cannot be read; the outer catch turns that
            // into a failed Result.
            val bundledContent = loadBundledContent()

            cachedContent = bundledContent
            GameAnalytics.logContentVersion(bundledContent.version, true)
            GameAnalytics.logFallbackUsed("Backend not available yet")
            return Result.success(bundledContent)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to load game content", e)
            GameAnalytics.logContentUpdateFailed(e.message ?: "Unknown error")
            Result.failure(e)
        }
    }

    /**
     * Load persisted downloaded content from filesDir
     */
    private fun loadPersistedContent(): GameContent? {
        // The version string stored under game_version selects the directory game/<version>/ under
        // filesDir. The JSON is read from that directory, and each card gets the absolute path of
        // cards/<id>.png when that file exists. For this to work, saveVersion must have been
        // called with the same version the downloads used as their directory name. Any exception,
        // including a JSON parse error, gives null so that the caller falls back to the bundled
        // asset.
        return try {
            val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
            val savedVersion = prefs.getString("game_version", null)

            // Versions such as "0.0.1-bundled", the default from getCurrentVersion, have no
            // directory on disk, so they are treated as having nothing persisted.
            if (savedVersion == null || savedVersion.contains("bundled")) {
                Log.d(TAG, "No saved version in prefs or bundled version")
                return null
            }

            // Load persisted content from file
            val contentFile = File(context.filesDir, "game/$savedVersion/game_content.json")
            if (!contentFile.exists()) {
                Log.d(TAG, "No persisted content file found for version: $savedVersion")
                return null
            }

            val jsonContent = contentFile.readText()
            // The saved JSON may already hold localPath values from an earlier run. The checks
            // below only add paths for files that exist now.
            val rawContent = gson.fromJson(jsonContent, GameContent::class.java)

            // Update cards with local file paths (like in updateCardsWithLocalPaths)
            val cardsDir = File(context.filesDir, "game/$savedVersion/cards")
            // Without a cards directory, the content is returned exactly as parsed, including any
            // stored localPath values.
            if (cardsDir.exists()) {
                val updatedCards = rawContent.cards.map { card ->
                    val localFile = File(cardsDir, "${card.id}.png")
                    if (localFile.exists()) {
                        // Example: card id "cat" with game/<version>/cards/cat.png present gets
                        // that file's absolute path. A card whose PNG is missing keeps whatever
                        // localPath it was parsed with.
                        card.copy(localPath = localFile.absolutePath)
                    } else {
                        card
                    }
                }

                val content = rawContent.copy(cards = updatedCards)
                Log.d(TAG, "💾 Loaded persisted content - version: $savedVersion, cards: ${content.cards.size}")
                Log.d(TAG, "🖼️ Cards with localPath: ${updatedCards.count { it.localPath != null }}/${updatedCards.size}")
                content
            } else {
                Log.d(TAG, "Loaded persisted content - version: ${rawContent.version}, cards: ${rawContent.cards.size}")
                rawContent
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load persisted content", e)
            null
        }
    }

    /**
     * Save downloaded content to filesDir for persistence
     */
    private fun savePersistedContent(content: GameContent) {
        // Errors are only logged. A failed save leaves the memory copy in use, but the next cold
        // start falls back to an older file or to the bundled asset.
        try {
            // The directory comes from the content's own version, while loadPersistedContent looks
            // under the version in preferences. The two must match for the file to be found again.
            val contentDir = File(context.filesDir, "game/${content.version}")
            contentDir.mkdirs()

            val contentFile = File(contentDir, "game_content.json")
            val jsonContent = gson.toJson(content)
            // Overwrites any earlier file for the same version.
            contentFile.writeText(jsonContent)

            Log.d(TAG, "💾 Saved persisted content to disk - version: ${content.version}")
            Log.d(TAG, "💾 Path: ${contentFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save persisted content", e)
        }
    }

    /**
     * Load bundled default content from assets
     */
    private fun loadBundledContent(): GameContent {
        // Only IOException is converted here. A Gson parse exception propagates unchanged to
        // loadGameContent's catch.
        return try {
            val jsonContent = context.assets.open(DEFAULT_CONTENT_FILE).bufferedReader().use {
                it.readText()
            }
            val content = gson.fromJson(jsonContent, GameContent::class.java)

            Log.d(TAG, "Loaded bundled content - version: ${content.version}, cards: ${content.cards.size}, trivia: ${content.trivia.size}")
            content

        } catch (e: IOException) {
            Log.e(TAG, "Failed to load bundled content from assets", e)
            throw IllegalStateException("Cannot load bundled game content", e)
        }
    }

    /**
     * Get current game version (from SharedPreferences or default)
     */
    fun getCurrentVersion(): String {
        val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
        // Fallback order: the stored preference, then the version of the in-memory content, then
        // the fixed bundled label. The result names the directory where downloadAndExtractCards
        // unpacks images.
        return prefs.getString("game_version", null) ?: cachedContent?.version ?: "0.0.1-bundled"
    }

    /**
     * Save game version to SharedPreferences
     */
    fun saveVersion(version: String) {
        val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously. A read of the same SharedPreferences object in this
        // process still sees the new value straight away.
        prefs.edit().putString("game_version", version).apply()
        Log.d(TAG, "Saved game version: $version")
    }

    /**
     * Clear in-memory cached content
     */
    fun clearCache() {
        // The next loadGameContent reads from disk or the asset again instead of returning the old
        // object.
        cachedContent = null
        Log.d(TAG, "Content cache cleared")
    }

    /**
     * Reset version to force re-download on next heartbeat.
     * Also resets cards and trivia timestamps to force their download.
     */
    fun resetVersion() {
        // Once the version is removed, loadPersistedContent returns null and both timestamp checks
        // fail, so the next downloads run in full. The memory copy is kept, so loadGameContent
        // still returns it until clearCache is called.
        val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
        prefs.edit().remove("game_version").apply()
        prefs.edit().remove("cards_timestamp").apply()
        prefs.edit().remove("trivia_timestamp").apply()
        Log.d(TAG, "⚠️ Game version reset - will re-download on next heartbeat")
    }

    /**
     * Validate if content has enough cards for hardest difficulty
     */
    suspend fun validateContent(): Boolean {
        // Goes through loadGameContent, so it may return the cached copy. Both a failed load and
        // content without enough cards give false.
        val result = loadGameContent()
        return if (result.isSuccess) {
            val content = result.getOrNull() ?: return false
            val isValid = content.hasEnoughCards()
            if (!isValid) {
                Log.w(TAG, "Content validation failed - insufficient cards (need min ${DifficultyLevel.HARD.totalPairs})")
            }
            isValid
        } else {
            false
        }
    }

    /**
     * Get a random trivia item for the given difficulty
     * Excludes recently shown IDs
     */
    fun getRandomTrivia(difficulty: DifficultyLevel, timeSeconds: Int): TriviaItem? {
        // Returns null until content has been loaded or downloaded. The timeSeconds argument is
        // not read in this body.
        val content = cachedContent ?: return null

        val trivia = content.getRandomTriviaForGame(difficulty, recentTriviaIds)
        // Example: with history [A, B] and C picked, the list becomes [A, B, C]. It is then
        // trimmed to [B, C], so the next pick excludes B and C.
        recentTriviaIds.add(trivia.id)

        // Keep only last 2 IDs
        if (recentTriviaIds.size > 2) {
            recentTriviaIds.removeAt(0)
        }

        // The exclusion list in this log already includes the item just chosen.
        Log.d(TAG, "Selected trivia: ${trivia.id} (excluding: $recentTriviaIds)")
        return trivia
    }

    /**
     * Reset trivia rotation history
     */
    fun clearTriviaHistory() {
        // After clearing, the next pick has no exclusions.
        recentTriviaIds.clear()
        Log.d(TAG, "Trivia history cleared")
    }

    /**
     * Download, verify, and extract cards ZIP
     * Returns Result.success if all steps succeed
     */
    suspend fun downloadAndExtractCards(cardsInfo: GameResourceInfo, forceDownload: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. All failures, including network errors, a checksum mismatch
        // and extraction errors, come back as Result.failure instead of being thrown.
        try {
            val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
            // Skip rule example: stored 1000 and server 1000 means no download, while server 1200
            // means a download. A server value of 0 or below never skips, and neither does
            // forceDownload.
            val cardsTimestamp = prefs.getLong("cards_timestamp", 0L)

            // Check if cards are already up-to-date (skip if forceDownload)
            if (!forceDownload && cardsInfo.lastUpdated > 0 && cardsInfo.lastUpdated <= cardsTimestamp) {
                Log.d(TAG, "Cards are up to date (local: $cardsTimestamp, server: ${cardsInfo.lastUpdated})")
                return@withContext Result.success(Unit)
            }

            Log.d(TAG, "Downloading cards ZIP from: ${cardsInfo.url}")

            // Download ZIP
            val zipFile = downloadFile(cardsInfo.url, "cards_temp.zip")

            // Verify checksum
            if (!verifyChecksum(zipFile, cardsInfo.checksum)) {
                // The temporary ZIP is removed so that a rejected file is never unpacked.
                zipFile.delete()
                return@withContext Result.failure(Exception("Cards ZIP checksum mismatch"))
            }

            // Extract ZIP to filesDir/game/{version}/cards/
            val version = getCurrentVersion()
            // Images go under the currently saved version. If the preference is unset, the
            // directory can be named after the memory copy's version or the bundled label instead.
            val cardsDir = File(context.filesDir, "game/$version/cards")
            cardsDir.mkdirs()

            // Files are written over any existing images with the same names. Old files that are
            // not in the ZIP stay in place.
            extractZip(zipFile, cardsDir)
            Log.d(TAG, "📂 Cards extracted to: ${cardsDir.absolutePath}")

            // Update cards with local file paths
            updateCardsWithLocalPaths(cardsDir)

            // Clean up temp zip
            zipFile.delete()

            // Record download timestamp
            val timestampToSave = if (cardsInfo.lastUpdated > 0) {
                // When the server gives no positive timestamp, the local clock is stored. Because
                // the skip check also requires a positive server value, such resources are
                // downloaded on every call.
                cardsInfo.lastUpdated
            } else {
                System.currentTimeMillis()
            }
            prefs.edit().putLong("cards_timestamp", timestampToSave).apply()

            Log.d(TAG, "✅ Cards downloaded and extracted successfully (timestamp: $timestampToSave)")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to download/extract cards", e)
            Result.failure(e)
        }
    }

    /**
     * Download file from URL
     */
    private suspend fun downloadFile(urlString: String, filename: String): File = withContext(Dispatchers.IO) {
        // Plain GET with 30-second connect and read timeouts and no auth header. For error status
        // codes, HttpURLConnection's inputStream throws, and the caller's catch reports the
        // failure.
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 30000
        connection.readTimeout = 30000

        // A fixed name in cacheDir, so each download overwrites the previous temporary file.
        val file = File(context.cacheDir, filename)
        try {
            // The connection is disconnected in the finally block even if the copy fails. The
            // partial file is left behind in that case.
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            connection.disconnect()
        }

        file
    }

    /**
     * Verify SHA-256 checksum
     */
    private fun verifyChecksum(file: File, expectedChecksum: String): Boolean {
        // Reads the whole file into memory before hashing. Any exception, such as a read failure,
        // counts as a mismatch.
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val fileBytes = file.readBytes()
            val hashBytes = digest.digest(fileBytes)

            // Each byte becomes two lowercase hex digits. For example, 0x0A gives "0a" and the
            // byte -1 gives "ff", which yields a 64-character string for SHA-256.
            val actualChecksum = hashBytes.joinToString("") { "%02x".format(it) }

            // Ignoring case lets an uppercase expected checksum match the lowercase output.
            val matches = actualChecksum.equals(expectedChecksum, ignoreCase = true)
            if (matches) {
                Log.d(TAG, "✅ Checksum verified: $actualChecksum")
            } else {
                Log.e(TAG, "❌ Checksum mismatch! Expected: $expectedChecksum, got: $actualChecksum")
            }

            matches
        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify checksum", e)
            false
        }
    }

    /**
     * Extract ZIP file to target directory
     */
    private fun extractZip(zipFile: File, targetDir: File) {
        // Entries are read in stream order, and only file entries are written. Parent directories
        // are created for each file when needed.
        ZipInputStream(zipFile.inputStream()).use { zipIn ->
            var entry = zipIn.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Example: an entry named "sub/cat.png" is written to targetDir/sub/cat.png.
                    // An entry named "../x.png" resolves outside targetDir, fails the prefix test
                    // and is skipped.
                    val file = File(targetDir, entry.name)
                    // Skip entries that would resolve outside the target directory
                    if (file.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { output ->
                            zipIn.copyTo(output)
                        }
                        Log.d(TAG, "Extracted: ${entry.name}")
                    } else {
                        Log.w(TAG, "Skipped ZIP entry outside target directory: ${entry.name}")
                    }
                }
                // Closing each entry moves the stream past any unread bytes, including those of
                // skipped or directory entries.
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
    }

    /**
     * Update ALL cards with local file paths from extracted directory
     */
    private fun updateCardsWithLocalPaths(cardsDir: File) {
        // Works only on content already in memory. Without it, the extracted images are not linked
        // to any card and nothing is saved, until loadPersistedContent later finds the PNGs on
        // disk.
        val content = cachedContent ?: run {
            Log.w(TAG, "⚠️ cachedContent is null, cannot update card paths")
            return
        }

        Log.d(TAG, "Updating cards with local paths from: ${cardsDir.absolutePath}")
        Log.d(TAG, "Cards directory exists: ${cardsDir.exists()}, isDirectory: ${cardsDir.isDirectory}")

        // List all files in cards directory
        val filesInDir = cardsDir.listFiles()?.map { it.name }?.joinToString(", ") ?: "EMPTY"
        Log.d(TAG, "Files in cards directory: $filesInDir")

        // Update ALL cards with local paths
        val updatedCards = content.cards.map { card ->
            val imageFile = File(cardsDir, "${card.id}.png")

            if (imageFile.exists()) {
                Log.d(TAG, "✅ Found PNG for ${card.id} at: ${imageFile.absolutePath}")
                card.copy(localPath = imageFile.absolutePath)
            } else {
                Log.w(TAG, "❌ PNG not found for card: ${card.id}, expected: ${imageFile.absolutePath}")
                card // Card without local path
            }
        }

        // The memory copy is replaced with a new object, and the same object is then written to
        // disk by savePersistedContent.
        cachedContent = content.copy(cards = updatedCards)

        val cardsWithPaths = updatedCards.count { it.localPath != null }
        Log.d(TAG, "✅ Updated $cardsWithPaths/${updatedCards.size} cards with local paths")

        // Log sample of cards to verify
        updatedCards.take(3).forEach { card ->
            Log.d(TAG, "Card: id=${card.id}, localPath=${card.localPath}, hasImage=${card.hasImage}")
        }

        // Persist the updated content to disk
        savePersistedContent(cachedContent!!)
    }

    /**
     * Download game content JSON from API endpoint
     * Fetches JSON with cards and trivia and persists it
     */
    suspend fun downloadGameContentJson(
        triviaInfo: GameResourceInfo,
        accessToken: String,
        forceDownload: Boolean = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and returns every failure as Result.failure. The skip rule
        // matches the cards download but uses trivia_timestamp. On success, both the memory copy
        // and the on-disk JSON are replaced with content built from the response.
        try {
            val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
            val triviaTimestamp = prefs.getLong("trivia_timestamp", 0L)

            // Check if content is already up-to-date
            if (!forceDownload && triviaInfo.lastUpdated > 0 && triviaInfo.lastUpdated <= triviaTimestamp) {
                Log.d(TAG, "Game content JSON is up to date (local: $triviaTimestamp, server: ${triviaInfo.lastUpdated})")
                return@withContext Result.success(Unit)
            }

            Log.d(TAG, "📥 Downloading game content JSON from: ${triviaInfo.url}")

            // Download JSON from API
            val url = URL(triviaInfo.url)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // The access token is sent as a bearer credential on this request only. The ZIP
            // download in downloadFile sends no credentials.
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            // The whole body is read into a String before parsing. The connection is disconnected
            // whether or not reading succeeds.
            val jsonString = try {
                connection.inputStream.use { input ->
                    input.bufferedReader().use { it.readText() }
                }
            } finally {
                connection.disconnect()
            }

            Log.d(TAG, "📄 Downloaded JSON (${jsonString.length} bytes)")
            Log.d(TAG, "📄 JSON content preview: ${jsonString.take(500)}")

            // Parse JSON as full API response
            val apiResponse = try {
                // Parse errors are logged with the full body and rethrown, so they reach the outer
                // catch.
                gson.fromJson(jsonString, GameTriviaApiResponse::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to parse JSON: $e")
                Log.e(TAG, "JSON content: $jsonString")
                throw e
            }

            // A response with success false or no data becomes a failure carrying the server's
            // message.
            if (!apiResponse.success || apiResponse.data == null) {
                throw IllegalStateException("API returned error: ${apiResponse.message}")
            }

            val triviaData = apiResponse.data
            Log.d(TAG, "✅ Parsed trivia data - version: ${triviaData.version}, cards: ${triviaData.cards.size}, trivia: ${triviaData.trivia.size}")

            // Convert server cards to GameContent format. Local image paths already known are
            // kept, since the cards download may skip images that are up to date.
            val knownPaths = cachedContent?.cards?.associate { it.id to it.localPath }.orEmpty()
            // Only the id, pairId and a previously known local path are taken from each server
            // card. The two other CardAsset arguments are null, and cards the server no longer
            // lists disappear from the content.
            val cardsFromServer = triviaData.cards.map { serverCard ->
                CardAsset(serverCard.id, null, null, knownPaths[serverCard.id], serverCard.pairId)
            }
            Log.d(TAG, "✅ Converted ${cardsFromServer.size} server cards to CardAsset")
            cardsFromServer.take(3).forEach { card ->
                Log.d(TAG, "🆕 Card: id=${card.id}, category=${card.category}")
            }

            // Create GameContent directly from server response
            val content = GameContent(
                version = triviaData.version,
                publishedAt = System.currentTimeMillis().toString(),
                cards = cardsFromServer,
                trivia = triviaData.trivia
            )

            // This object replaces any bundled or older content in memory. publishedAt records the
            // local download time in milliseconds, not a value from the server.
            Log.d(TAG, "✅ Created GameContent - version: ${content.version}, cards: ${content.cards.size}, trivia: ${content.trivia.size}")

            // Update cached content
            cachedContent = content
            Log.d(TAG, "✅ Updated cachedContent with ${content.cards.size} cards")

            // Persist content to disk for survival across app restarts
            savePersistedContent(content)

            // Record download timestamp
            val timestampToSave = if (triviaInfo.lastUpdated > 0) {
                // Same timestamp rule as the cards download: a positive server value is stored,
                // otherwise the local clock.
                triviaInfo.lastUpdated
            } else {
                System.currentTimeMillis()
            }
            prefs.edit().putLong("trivia_timestamp", timestampToSave).apply()

            Log.d(TAG, "✅ Game content JSON integrated successfully (timestamp: $timestampToSave)")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to download game content JSON", e)
            Result.failure(e)
        }
    }
}
