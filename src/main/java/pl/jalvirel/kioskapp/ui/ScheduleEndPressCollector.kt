/*
 * Calls the end-time callback for each completed press release it collects. Press starts,
 * cancellations and other interactions are ignored.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import kotlinx.coroutines.flow.FlowCollector

private class ScheduleEndPressCollector(
    private val onEndTimeClick: () -> Unit,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) onEndTimeClick()
    }
}
