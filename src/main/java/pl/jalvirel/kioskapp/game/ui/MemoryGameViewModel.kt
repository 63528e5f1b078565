package pl.jalvirel.kioskapp.game.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log

import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.palette.graphics.Palette

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.jalvirel.kioskapp.game.analytics.GameAnalytics
import pl.jalvirel.kioskapp.game.data.GameContentManager
import pl.jalvirel.kioskapp.game.data.model.CardAsset
import pl.jalvirel.kioskapp.game.data.model.GameContent
import pl.jalvirel.kioskapp.game.data.model.GameStats
import pl.jalvirel.kioskapp.game.data.model.TriviaItem
import pl.jalvirel.kioskapp.game.domain.CardState
import pl.jalvirel.kioskapp.game.domain.DifficultyLevel
import pl.jalvirel.kioskapp.game.domain.GameCard
import pl.jalvirel.kioskapp.game.domain.GameEngine
import pl.jalvirel.kioskapp.game.domain.GamePlayState

/**
 * ViewModel for Memory Game
 * Manages game state and game content
 */
class MemoryGameViewModel(application: Application) : AndroidViewModel(application) {
    
    companion object {
        private const val TAG = "MemoryGameViewModel"
        private const val MISMATCH_DELAY_MS = 1000L  // 1 second delay before hiding mismatched cards
    }
    
    private val gameEngine = GameEngine()
    private val contentManager = GameContentManager.getInstance(application)
    
    // Game state
    private val _gameState = MutableStateFlow<GamePlayState>(GamePlayState.SelectingDifficulty)
    val gameState: StateFlow<GamePlayState> = _gameState.asStateFlow()
    
    // Content state
    private val _gameContent = MutableStateFlow<GameContent?>(null)
    val gameContent: StateFlow<GameContent?> = _gameContent.asStateFlow()
    
    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // Trivia for completion
    private val _trivia = MutableStateFlow<TriviaItem?>(null)
    val trivia: StateFlow<TriviaItem?> = _trivia.asStateFlow()
    
    // Inactivity timeout (60 seconds)
    private val inactivityTimeout = 60000L
    
    // Close game signal (for inactivity timeout)
    private val _shouldClose = MutableStateFlow(false)
    val shouldClose: StateFlow<Boolean> = _shouldClose.asStateFlow()
    
    private var inactivityJob: Job? = null
    
    // Job for mismatch delay
    private var mismatchDelayJob: Job? = null
    
    init {
        Log.d(TAG, "ViewModel created")
        loadGameContent()
        // The timer starts at creation, so the difficulty screen also closes after the timeout if
        // nobody touches it.
        startInactivityTimer()
    }
    
    /**
     * Load game content
     */
    private fun loadGameContent() {
        viewModelScope.launch {
            _isLoading.value = true
            
            val result = contentManager.loadGameContent()
            
            result.onSuccess { content ->
                // Extract dominant colors from cards in background
                val cardsWithColors = extractDominantColors(content.cards)
                val contentWithColors = content.copy(cards = cardsWithColors)
                
                // This is only set on success; after a failure gameContent stays null and
                // startGame returns without starting.
                _gameContent.value = contentWithColors
                Log.d(TAG, "Content loaded successfully - version: ${content.version}, cards with colors: ${cardsWithColors.count { it.dominantColor != null }}")
            }.onFailure { error ->
                Log.e(TAG, "Failed to load content", error)
            }
            
            // This runs after both the success and the failure path, so loading always ends false.
            _isLoading.value = false
        }
    }
    
    /**
     * Extract dominant color from each card image using Palette API
     * Runs in background (Dispatchers.IO)
     * Boosts saturation for more vibrant colors
     */
    private suspend fun extractDominantColors(cards: List<CardAsset>): List<CardAsset> = withContext(Dispatchers.IO) {
        // The list keeps its order and size; any card whose colour cannot be read is returned
        // unchanged with its dominantColor untouched.
        cards.map { card ->
            if (card.localPath != null) {
                try {
                    // Load bitmap from downloaded file path
                    val file = File(card.localPath)
                    if (file.exists()) {
                        // decodeFile returns null for a file it cannot decode, which is handled by
                        // the else branch below.
                        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        
                        if (bitmap != null) {
                            // Generate palette from bitmap
                            val palette = Palette.from(bitmap).generate()
                            
                            // Try to get vibrant color first, fallback to dominant color
                            val vibrantColor = palette.getVibrantColor(palette.getDominantColor(Color.WHITE))
                            
                            // Boost saturation by 15% for more vibrant colors
                            val enhancedColor = boostSaturation(vibrantColor, saturationBoost = 1.15f)
                            
                            // Recycle bitmap to free memory
                            bitmap.recycle()
                            
                            Log.d(TAG, "Extracted color for ${card.id}: ${Integer.toHexString(enhancedColor)} (original: ${Integer.toHexString(vibrantColor)})")
                            
                            card.copy(dominantColor = enhancedColor)
                        } else {
                            Log.w(TAG, "Failed to decode bitmap for ${card.id}")
                            card
                        }
                    } else {
                        Log.w(TAG, "File not found for ${card.id}: ${card.localPath}")
                        card
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error extracting color for ${card.id}", e)
                    card
                }
            } else {
                // No local path, can't extract color
                card
            }
        }
    }
    
    /**
     * Boost saturation of a color for more vibrant appearance
     * 
     * @param color Original color
     * @param saturationBoost Multiplier for saturation (e.g., 1.15f = +15%)
     * @return Enhanced color with increased saturation
     */
    private fun boostSaturation(color: Int, saturationBoost: Float): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        
        // Increase saturation (HSL[1])
        hsl[1] = (hsl[1] * saturationBoost).coerceIn(0f, 1f)
        
        return ColorUtils.HSLToColor(hsl)
    }
    
    /**
     * Start game with selected difficulty
     */
    fun startGame(difficulty: DifficultyLevel) {
        val content = _gameContent.value ?: run {
            Log.e(TAG, "Cannot start game - no content loaded")
            return
        }
        
        // Content can load but still be too small for a game; this guard covers that case.
        if (!content.hasEnoughCards()) {
            Log.e(TAG, "Cannot start game - insufficient cards")
            return
        }
        
        Log.d(TAG, "🎮 Starting game with difficulty: ${difficulty.name}")
        Log.d(TAG, "📦 Available cards in content: ${content.cards.size}")
        
        // Debug: Log first few cards from content
        content.cards.take(3).forEach { card ->
            Log.d(TAG, """
                🃏 Card in content:
                - id: ${card.id}
                - localPath: ${card.localPath}
                - imageUrl: ${card.imageUrl}
                - emoji: ${card.emoji}
                - hasImage: ${card.hasImage}
                - imageSource: ${card.imageSource}
            """.trimIndent())
        }
        
        val newState = gameEngine.initGame(difficulty, content)
        mismatchDelayJob?.cancel()
        _gameState.value = newState
        
        // Debug: Log first few game cards
        if (newState is GamePlayState.Playing) {
            Log.d(TAG, "🎲 Created ${newState.cards.size} game cards")
            newState.cards.take(3).forEach { gameCard ->
                Log.d(TAG, """
                    🎯 GameCard created:
                    - id: ${gameCard.id}
                    - asset.localPath: ${gameCard.asset.localPath}
                    - asset.imageUrl: ${gameCard.asset.imageUrl}
                    - asset.emoji: ${gameCard.asset.emoji}
                    - asset.hasImage: ${gameCard.asset.hasImage}
                    - asset.imageSource: ${gameCard.asset.imageSource}
                """.trimIndent())
            }
        }
        
        GameAnalytics.logGameStarted(difficulty)
        // Starting a game restarts the full timeout.
        resetInactivityTimer()
        
        Log.d(TAG, "Game started - difficulty: ${difficulty.name}")
    }
    
    /**
     * Handle card click
     */
    fun revealCard(position: Int) {
        // Check if there are mismatched cards waiting to be hidden
        if (mismatchDelayJob?.isActive == true) {
            // Cancel the delayed hiding job
            mismatchDelayJob?.cancel()
            
            // Immediately hide any mismatched cards (revealed but not matched)
            val currentState = _gameState.value as? GamePlayState.Playing ?: return
            
            // Hide cards that are REVEALED but not MATCHED (these are mismatches)
            val updatedCards = currentState.cards.toMutableList()
            // Every card still in the REVEALED state is hidden here, not only the pair from the
            // last check, so the new click always starts from a board with no face-up unmatched
            // cards.
            currentState.cards.forEachIndexed { index, card ->
                if (card.state == CardState.REVEALED) {
                    updatedCards[index] = card.copy(state = CardState.HIDDEN)
                }
            }
            
            _gameState.value = currentState.copy(cards = updatedCards)
            Log.d(TAG, "Mismatched cards hidden immediately (user clicked new card)")
        }
        
        // The state is read again after the forced hide above, so the engine sees the hidden cards
        // rather than the stale snapshot.
        val currentState = _gameState.value as? GamePlayState.Playing ?: return
        val newState = gameEngine.revealCard(currentState, position) ?: return
        
        _gameState.value = newState
        resetInactivityTimer()
        
        // Check if two cards revealed - check for pair
        if (newState.revealedCards.size == 2) {
            // The second card stays visible for 500 ms before checkPair reads the state again and
            // compares the pair.
            viewModelScope.launch {
                delay(500) // 500ms delay to show second card
                checkPair()
            }
        }
    }
    
    /**
     * Check if two revealed cards match
     */
    private suspend fun checkPair() {
        val currentState = _gameState.value as? GamePlayState.Playing ?: return
        // The positions are copied before the engine call, so the delayed hide below touches
        // exactly the two cards that were just compared.
        val revealedPositions = currentState.revealedCards.toList()
        
        val (isMatch, newState) = gameEngine.checkPair(currentState)
        
        if (!isMatch) {
            // Mismatch - keep cards revealed temporarily
            _gameState.value = newState
            
            // Delay before hiding; cancelled early if the user reveals another card
            mismatchDelayJob = viewModelScope.launch {
                delay(MISMATCH_DELAY_MS)  // 1 second
                
                // Hide the two cards that were just reviewed
                val updatedCards = newState.cards.toMutableList()
                revealedPositions.forEach { position ->
                    val card = newState.cards[position]
                    // A card is hidden only if it is still REVEALED in newState, so a card in any
                    // other state at that position is left alone.
                    if (card.state == CardState.REVEALED) {
                        updatedCards[position] = card.copy(state = CardState.HIDDEN)
                    }
                }
                _gameState.value = newState.copy(cards = updatedCards)
                Log.d(TAG, "Mismatched cards hidden after delay")
            }
        } else {
            // Match - update state
            _gameState.value = newState
            
            // Check if game completed
            if (gameEngine.isGameCompleted(newState)) {
                // The final matched pair stays on screen for 500 ms before the completion state
                // replaces the board.
                delay(500) // Delay before completion screen
                completeGame(newState)
            }
        }
    }
    
    /**
     * Complete game and show results
     */
    private fun completeGame(state: GamePlayState.Playing) {
        val completedState = gameEngine.completeGame(state)
        _gameState.value = completedState
        
        // Log completion stats
        val stats = GameStats(
            difficulty = state.difficulty,
            moves = state.moves,
            timeSeconds = state.elapsedSeconds
        )
        GameAnalytics.logGameCompleted(stats)
        
        // Get random trivia based on time and difficulty
        val trivia = contentManager.getRandomTrivia(state.difficulty, state.elapsedSeconds)
        // If no trivia is found, the completion state is still shown and the trivia stays null.
        if (trivia != null) {
            _trivia.value = trivia
            Log.d(TAG, "Random trivia selected: ${trivia.id} - ${trivia.title}")
        } else {
            Log.w(TAG, "No trivia available for difficulty ${state.difficulty}")
        }
    }
    
    /**
     * Reset to difficulty selection
     */
    fun resetToSelection() {
        // A pending hide of a mismatched pair would write the old board back.
        mismatchDelayJob?.cancel()
        _gameState.value = gameEngine.resetToSelection()
        // The trivia is cleared so the next completion does not show the previous game's item.
        _trivia.value = null
        resetInactivityTimer()
    }
    
    /**
     * Abandon current game
     */
    fun abandonGame() {
        val currentState = _gameState.value
        // This only logs the abandon; the game state is not changed here.
        if (currentState is GamePlayState.Playing) {
            GameAnalytics.logGameAbandoned(
                difficulty = currentState.difficulty,
                moves = currentState.moves,
                timeSeconds = currentState.elapsedSeconds
            )
        }
    }
    
    /**
     * Reset inactivity timer
     */
    fun resetInactivityTimer() {
        // The old timer is cancelled first so only one timeout runs; otherwise an earlier timer
        // could still close the game.
        inactivityJob?.cancel()
        startInactivityTimer()
        Log.d(TAG, "Inactivity timer reset")
    }
    
    /**
     * Start inactivity timeout timer
     */
    private fun startInactivityTimer() {
        // After 60000 ms with no reset, shouldClose becomes true in any state, but a timeout is
        // logged only during play.
        inactivityJob = viewModelScope.launch {
            delay(inactivityTimeout)
            
            val currentState = _gameState.value
            if (currentState is GamePlayState.Playing) {
                GameAnalytics.logGameTimeout(
                    difficulty = currentState.difficulty,
                    moves = currentState.moves,
                    timeSeconds = currentState.elapsedSeconds
                )
            }
            
            Log.d(TAG, "Inactivity timeout - closing game")
            _shouldClose.value = true
        }
    }
    
    override fun onCleared() {
        super.onCleared()
        inactivityJob?.cancel()
        Log.d(TAG, "ViewModel cleared")
    }
}
