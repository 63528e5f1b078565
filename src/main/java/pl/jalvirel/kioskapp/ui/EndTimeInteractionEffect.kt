/*
 * Turns a press-and-release on an interaction source into a click callback, as a suspend function
 * that its caller runs with a coroutine scope.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.CoroutineScope

internal class EndTimeInteractionEffect(
    private val interactionSource: MutableInteractionSource,
    private val onEndTimeClick: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Treats a completed press on the end time field as a click
        interactionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Release) {
                // Only Release fires the callback, so a press that ends in Cancel causes no click.
                onEndTimeClick()
            }
        }
    }
}
