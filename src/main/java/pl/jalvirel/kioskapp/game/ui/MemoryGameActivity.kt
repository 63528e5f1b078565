/*
 * Hosts the memory game screen, wrapped in the app theme, and gives it a view model scoped to this
 * activity. The activity finishes when the screen calls its exit callback. Touch events are caught
 * before normal dispatch so they can reset the view model's inactivity timer, and the lifecycle
 * callbacks only log.
 */
package pl.jalvirel.kioskapp.game.ui

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import pl.jalvirel.kioskapp.BaseKioskActivity
import pl.jalvirel.kioskapp.ui.theme.KioskAppTheme

class MemoryGameActivity : BaseKioskActivity() {
    /**
     * viewModels() creates this lazily and keeps it across configuration changes, so game state
     * survives a rotation.
     */
    private val viewModel: MemoryGameViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "MemoryGameActivity created")

        setContent {
            KioskAppTheme {
                MemoryGameScreen(
                    viewModel = viewModel,
                    onExit = {
                        Log.d(TAG, "Exit requested - finishing activity")
                        finish()
                    }
                )
            }
        }
    }

    // Any touch on the screen restarts the inactivity timer.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Checking only ACTION_DOWN resets the timer once per gesture, not on every move event; a
        // null event skips the reset.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            viewModel.resetInactivityTimer()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "MemoryGameActivity resumed")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "MemoryGameActivity paused")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "MemoryGameActivity destroyed")
    }

    companion object {
        private const val TAG = "MemoryGameActivity"
    }
}
