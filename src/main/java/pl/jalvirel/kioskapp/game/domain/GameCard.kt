/*
 * One board card that wraps its asset with a face state and its grid index.
 */
package pl.jalvirel.kioskapp.game.domain

import pl.jalvirel.kioskapp.game.data.model.CardAsset

data class GameCard(
    val asset: CardAsset,
    val state: CardState = CardState.HIDDEN,
    val position: Int // Position in the game grid
) {
    /**
     * Two cards form a pair when they share this asset id.
     */
    val id: String get() = asset.id
    
    /**
     * MATCHED counts as revealed, so paired cards stay face up.
     */
    fun isRevealed() = state == CardState.REVEALED || state == CardState.MATCHED
    
    fun isMatched() = state == CardState.MATCHED
    
    val canFlip: Boolean get() = state == CardState.HIDDEN
}
