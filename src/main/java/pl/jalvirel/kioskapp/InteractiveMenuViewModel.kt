package pl.jalvirel.kioskapp

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for InteractiveMenuActivity.
 * Manages inactivity timer and triggers auto-close when user is inactive.
 * Survives configuration changes (rotation) to maintain timer state.
 */
class InteractiveMenuViewModel : ViewModel() {
    
    private val _shouldClose = MutableStateFlow(false)
    val shouldClose: StateFlow<Boolean> = _shouldClose.asStateFlow()
    
    private var inactivityJob: Job? = null
    
    companion object {
        // Auto-close after 60 seconds of inactivity
        private const val INACTIVITY_TIMEOUT_MS = 60_000L
    }
    
    init {
        Log.d("InteractiveMenuViewModel", "ViewModel created - starting inactivity timer")
        // The countdown starts when the view model is created, so an untouched menu closes 60 s
        // after opening.
        startInactivityTimer()
    }
    
    /**
     * Starts or resets the inactivity timer.
     * If no user interaction occurs within the timeout period, triggers auto-close.
     */
    private fun startInactivityTimer() {
        // Cancel first so only one countdown exists; otherwise an earlier job would still fire
        // after a reset.
        inactivityJob?.cancel()
        inactivityJob = viewModelScope.launch {
            Log.d("InteractiveMenuViewModel", "Inactivity timer started (${INACTIVITY_TIMEOUT_MS}ms)")
            // Cancellation during this delay ends the job before the flag is set.
            delay(INACTIVITY_TIMEOUT_MS)
            Log.d("InteractiveMenuViewModel", "Inactivity timeout reached - closing menu")
            // Stays true once set; setting true again emits nothing new to collectors.
            _shouldClose.value = true
        }
    }
    
    /**
     * Resets the inactivity timer when user interacts with the screen.
     */
    fun resetInactivityTimer() {
        Log.d("InteractiveMenuViewModel", "User interaction detected - resetting timer")
        startInactivityTimer()
    }
    
    /**
     * Clears the close flag.
     */
    fun clearCloseFlag() {
        _shouldClose.value = false
    }
    
    override fun onCleared() {
        super.onCleared()
        Log.d("InteractiveMenuViewModel", "ViewModel cleared - cancelling timers")
        inactivityJob?.cancel()
    }
}
