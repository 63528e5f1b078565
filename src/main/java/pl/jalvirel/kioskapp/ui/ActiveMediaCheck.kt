/*
 * Reports whether the local media manager has media active for the current time.
 */
package pl.jalvirel.kioskapp.ui

import kotlinx.coroutines.CoroutineScope
import pl.jalvirel.kioskapp.media.LocalMediaManager

internal class ActiveMediaCheck(
    private val localMediaManager: LocalMediaManager
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean = localMediaManager.getActiveMediaForCurrentTime() != null
}
