package pl.jalvirel.kioskapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Klasa bazowa dla Activity w aplikacji kiosku
 * Implementuje mechanizmy Kiosk Screen (jasność 100%, stale włączony ekran)
 */
abstract class BaseKioskActivity : AppCompatActivity() {
    
    /**
     * Broadcast Receiver for handling screen events.
     * SCREEN_OFF - closes activity
     */
    private val screenReceiver = object : BroadcastReceiver() {
        // Registered in onCreate and removed in onDestroy, so this also fires while the activity
        // is stopped in the background.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    Log.d(TAG, "${this@BaseKioskActivity::class.simpleName} - Screen OFF detected, closing activity")
                    // Turning the screen off ends this activity rather than leaving it paused
                    // behind the lock screen.
                    finish()
                }
            }
        }
    }

    companion object {
        private const val TAG = "BaseKioskActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Setup Kiosk Screen - jasny ekran
        setupKioskScreen()
        
        // Register screen event receiver
        registerScreenReceiver()
        Log.d(TAG, "${this::class.simpleName} - kiosk screen setup in onCreate")
    }
    
    /**
     * Losing focus is ignored; bars are only re-hidden once focus comes back, for example after a
     * dialog closes or a swipe reveals them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-hide system bars when focus returns
            setupFullscreenMode()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Kiosk Screen i fullscreen mode są ustawione w onCreate i onWindowFocusChanged
        // Ponowne ustawienie przy wznowieniu
        enforceKioskScreen()
        enforceFullscreenMode()
        Log.d(TAG, "${this::class.simpleName} - kiosk screen + fullscreen mode enforced in onResume")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // Unregister screen receiver
        unregisterScreenReceiver()
        Log.d(TAG, "${this::class.simpleName} - screen receiver unregistered")
    }
    
    /**
     * Konfiguracja Kiosk Screen - jasność 100%, stale włączony ekran
     */
    private fun setupKioskScreen() {
        try {
            // Ustaw jasność na maksymalną
            val layoutParams = window.attributes
            // Window brightness runs from 0 to 1, so 1.0f is maximum; it overrides the system
            // setting only while this window is shown.
            layoutParams.screenBrightness = 1.0f
            // The attributes must be assigned back for the change to take effect.
            window.attributes = layoutParams
            
            // Dodaj FLAG_KEEP_SCREEN_ON programowo
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            
            Log.d(TAG, "${this::class.simpleName} - brightness set to 100%, FLAG_KEEP_SCREEN_ON added")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up kiosk screen for ${this::class.simpleName}", e)
        }
    }

    /**
     * Konfiguracja fullscreen mode z ukrywaniem system bars (nawigacja, status bar)
     * Android 11+ style with WindowInsetsController
     */
    private fun setupFullscreenMode() {
        try {
            val controller = window.insetsController
            // A null controller skips this call only; the focus and resume paths retry it later.
            if (controller != null) {
                // Ukryj wszystkie system bars (status bar + navigation bar)
                controller.hide(WindowInsets.Type.systemBars())

                // Ustaw zachowanie - bars będą się pojawiać
                // tylko tymczasowo po swipe
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                Log.d(TAG, "${this::class.simpleName} - fullscreen mode (API 30+) applied")
            } else {
                // Brak kontrolera - pomiń konfigurację
                Log.w(TAG, "${this::class.simpleName} - window.insetsController is null, skipping fullscreen setup")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up fullscreen mode for ${this::class.simpleName}", e)
        }
    }
    
    /**
     * Wymuszenie Kiosk Screen przy każdym resume
     */
    private fun enforceKioskScreen() {
        try {
            val layoutParams = window.attributes
            layoutParams.screenBrightness = 1.0f
            window.attributes = layoutParams
        } catch (e: Exception) {
            Log.e(TAG, "Error enforcing kiosk screen for ${this::class.simpleName}", e)
        }
    }

    /**
     * Wymuszenie fullscreen mode przy każdym resume
     * Zapewnia że system bars są ukryte po powrocie do aplikacji
     */
    private fun enforceFullscreenMode() {
        setupFullscreenMode()
    }

    /**
     * Rejestracja broadcast receivera dla zdarzeń ekranu
     */
    private fun registerScreenReceiver() {
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, not ones
            // declared in the manifest.
            registerReceiver(screenReceiver, filter)
            Log.d(TAG, "${this::class.simpleName} - screen receiver registered")
        } catch (e: Exception) {
            Log.e(TAG, "Error registering screen receiver for ${this::class.simpleName}", e)
        }
    }

    /**
     * Wyrejestrowanie broadcast receivera
     */
    private fun unregisterScreenReceiver() {
        try {
            // Throws if registration failed earlier; the catch turns that into a warning.
            unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
            // Receiver already unregistered, ignore
            Log.w(TAG, "Screen receiver already unregistered for ${this::class.simpleName}")
        }
    }
}
