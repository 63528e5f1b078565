/*
 * Lifecycle of one card: face down, turned up this turn, or paired.
 */
package pl.jalvirel.kioskapp.game.domain

enum class CardState {
    HIDDEN,
    REVEALED,
    MATCHED
}
