/*
 * Extension functions give any ComponentActivity the kiosk screen behaviour: full brightness with
 * keep-screen-on at setup, brightness reapplied on resume, and a receiver that finishes the
 * activity when the screen turns off. Registration stores the receiver it creates in a shared map
 * keyed by the activity, so that unregistration can find the same instance. Unregistration does
 * nothing unless registration succeeded first. Each function catches and logs its own exceptions
 * instead of throwing.
 */
package pl.jalvirel.kioskapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import java.util.Collections
import java.util.WeakHashMap

/**
 * Konfiguracja Kiosk Screen - jasność 100%, stale włączony ekran
 */
fun ComponentActivity.setupKioskScreen() {
    try {
        // The attributes are changed and then assigned back, because the assignment is what
        // applies them to the window.
        val layoutParams = window.attributes
        layoutParams.screenBrightness = 1.0f
        window.attributes = layoutParams
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.d("KioskExtension", "${this::class.simpleName} - brightness set to 100%, FLAG_KEEP_SCREEN_ON added")
    } catch (e: Exception) {
        Log.e("KioskExtension", "Error setting up kiosk screen for ${this::class.simpleName}", e)
    }
}

/**
 * Wymuszenie Kiosk Screen przy każdym resume
 */
fun ComponentActivity.enforceKioskScreen() {
    try {
        val layoutParams = window.attributes
        // Only brightness is reapplied here; the keep-screen-on flag added during setup stays set.
        layoutParams.screenBrightness = 1.0f
        window.attributes = layoutParams
    } catch (e: Exception) {
        Log.e("KioskExtension", "Error enforcing kiosk screen for ${this::class.simpleName}", e)
    }
}

/**
 * Rejestracja broadcast receivera dla zdarzeń ekranu
 * - ACTION_SCREEN_OFF: zamyka activity
 */
fun ComponentActivity.registerKioskScreenReceiver() {
    try {
        // Each call creates a new receiver, so a second call on the same activity replaces the map
        // entry with the newer one.
        val screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.d("KioskExtension", "${this@registerKioskScreenReceiver::class.simpleName} - Screen OFF detected, closing activity")
                        this@registerKioskScreenReceiver.finish()
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver(screenReceiver, filter)
        // This is stored so that unregisterKioskScreenReceiver can pass this exact instance to
        // unregisterReceiver.
        componentActivityScreenReceivers[this] = screenReceiver
        Log.d("KioskExtension", "${this::class.simpleName} - screen receiver registered")
    } catch (e: Exception) {
        Log.e("KioskExtension", "Error registering screen receiver for ${this::class.simpleName}", e)
    }
}

/**
 * Wyrejestrowanie broadcast receivera
 */
fun ComponentActivity.unregisterKioskScreenReceiver() {
    try {
        val receiver = componentActivityScreenReceivers[this]
        // No entry means the activity was never registered, registration failed, or it was already
        // unregistered, so nothing happens.
        if (receiver != null) {
            unregisterReceiver(receiver)
            // This is removed only after unregisterReceiver returns; if that call throws, the
            // entry stays in the map.
            componentActivityScreenReceivers.remove(this)
            Log.d("KioskExtension", "${this::class.simpleName} - screen receiver unregistered successfully")
        }
    } catch (e: Exception) {
        Log.w("KioskExtension", "Screen receiver already unregistered for ${this::class.simpleName}")
    }
}

/**
 * This map is shared by all activities, keyed by activity instance, with access wrapped in a
 * synchronized view.
 */
private val componentActivityScreenReceivers =
    Collections.synchronizedMap(WeakHashMap<ComponentActivity, BroadcastReceiver>())
