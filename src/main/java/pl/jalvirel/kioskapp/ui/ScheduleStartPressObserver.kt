/*
 * Feeds the source's interactions to a ScheduleStartPressCollector so each press release triggers
 * the start-time callback, for as long as the calling coroutine keeps collecting.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.interaction.MutableInteractionSource

internal class ScheduleStartPressObserver(
    private val interactionSource: MutableInteractionSource,
    private val onStartTimeClick: () -> Unit,
) {
    suspend fun run() {
        interactionSource.interactions.collect(
            ScheduleStartPressCollector(onStartTimeClick = onStartTimeClick),
        )
    }
}
