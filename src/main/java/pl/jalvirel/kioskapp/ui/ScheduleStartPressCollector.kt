/*
 * Calls the start-time callback for each PressInteraction.Release it collects, so a tap fires on
 * lift, not on press or cancel.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import kotlinx.coroutines.flow.FlowCollector

internal class ScheduleStartPressCollector(
    private val onStartTimeClick: () -> Unit,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) onStartTimeClick()
    }
}
