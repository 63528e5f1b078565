package pl.jalvirel.kioskapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.jalvirel.kioskapp.databinding.ActivityInteractiveMenuBinding
import pl.jalvirel.kioskapp.game.ui.MemoryGameActivity

/**
 * Interactive menu activity with navigation cards to games and external content.
 * Displays a full-screen menu with two option cards and smooth animations.
 * Implements auto-close on inactivity and fade/scale animations.
 */
class InteractiveMenuActivity : BaseKioskActivity() {

    private lateinit var binding: ActivityInteractiveMenuBinding
    /**
     * Shared across recreation, so the countdown started in its init keeps running through
     * rotation.
     */
    private val viewModel: InteractiveMenuViewModel by viewModels()

    // Hidden settings access - track "Hello Moto" clicks
    private var helloMotoClickCount = 0
    private var lastClickTime = 0L
    private val clickResetDelayMs = 3000L // Reset counter if no clicks for 3 seconds
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityInteractiveMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        Log.d("InteractiveMenu", "Activity created")
        
        setupClickListeners()
        setupHiddenSettingsAccess()
        observeViewModel()
        startEntranceAnimations()
    }

    /**
     * Sets up hidden settings access by clicking "Hello Moto" title 6 times.
     * Resets counter after 3 seconds of inactivity.
     */
    private fun setupHiddenSettingsAccess() {
        binding.titleText.setOnClickListener {
            // Wall-clock time. Because lastClickTime starts at 0, the first click always falls
            // outside the window and starts the count at 1.
            val currentTime = System.currentTimeMillis()
            
            // Reset counter if too much time has passed since last click
            if (currentTime - lastClickTime > clickResetDelayMs) {
                helloMotoClickCount = 0
            }
            
            helloMotoClickCount++
            lastClickTime = currentTime
            
            Log.d("InteractiveMenu", "Hello Moto clicked $helloMotoClickCount times")
            
            // Open settings on 6th click
            if (helloMotoClickCount >= 6) {
                Log.d("InteractiveMenu", "Hidden settings access triggered - opening HiddenSettingsActivity")
                // Reset before launching so returning to the menu needs a fresh run of six clicks.
                helloMotoClickCount = 0
                val intent = Intent(this, HiddenSettingsActivity::class.java)
                startActivity(intent)
            }
        }
    }
    
    /**
     * Sets up click listeners for all interactive elements.
     */
    private fun setupClickListeners() {
        // Close button - close with animation (user-initiated session end)
        binding.closeButton.setOnClickListener {
            Log.d("InteractiveMenu", "Close button clicked")
            closeMenuWithAnimation()
        }
        
        // Game card - open memory game
        binding.gameCard.setOnClickListener {
            Log.d("InteractiveMenu", "Game card clicked - opening MemoryGameActivity")
            val intent = Intent(this, MemoryGameActivity::class.java)
            startActivity(intent)
            // The fade replaces the default open transition.
            // Requires API 34, and is called after startActivity and before finish.
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes the menu from the back stack, so Back from the started activity
            // does not return to this menu.
            finish()
        }
        
        // Products card - open WebView
        binding.productsCard.setOnClickListener {
            Log.d("InteractiveMenu", "Products card clicked - opening WebView")
            val intent = Intent(this, WebViewActivity::class.java)
            startActivity(intent)
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }
    
    /**
     * Observes ViewModel for auto-close events.
     */
    private fun observeViewModel() {
        lifecycleScope.launch {
            // StateFlow hands each new collector its current value, so a recreated activity whose
            // view model already timed out closes at once.
            viewModel.shouldClose.collect { shouldClose ->
                if (shouldClose) {
                    Log.d("InteractiveMenu", "shouldClose triggered by inactivity timeout")
                    // Timeout = end of user session, close with animation
                    closeMenuWithAnimation()
                }
            }
        }
    }
    
    /**
     * Starts entrance animations for all elements.
     * Uses simple fade-in and scale-in animations.
     */
    private fun startEntranceAnimations() {
        // Animate header (100ms delay)
        binding.titleText.animate()
            .alpha(1f)
            .setDuration(400)
            .setStartDelay(100)
            .start()
        
        // Animate first card (250ms delay)
        binding.gameCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(400)
            .setStartDelay(250)
            .start()
        
        // Set initial scale to 0.9 for scale-in effect
        binding.gameCard.scaleX = 0.9f
        binding.gameCard.scaleY = 0.9f
        
        // Animate second card (400ms delay)
        binding.productsCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(400)
            .setStartDelay(250 + 150)
            .start()
        
        binding.productsCard.scaleX = 0.9f
        binding.productsCard.scaleY = 0.9f
    }
    
    /**
     * Closes the menu with fade-out animation.
     * Used for session end (close button, auto-close timeout).
     */
    private fun closeMenuWithAnimation() {
        binding.rootLayout.animate()
            .alpha(0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    finish()
                }
            })
            .start()
    }
    
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Reset inactivity timer on any user interaction
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN counts, so a long drag resets the timer once. This runs before
            // child views handle the touch, so card and button taps also reset it.
            viewModel.resetInactivityTimer()
        }
        // Always pass the event on; returning without it would stop every tap from reaching the
        // views.
        return super.dispatchTouchEvent(ev)
    }
    
    override fun onResume() {
        super.onResume()
        // Don't reset timer - let it continue counting from previous value
        // Timer is managed by ViewModel and survives rotation
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.d("InteractiveMenu", "Activity destroyed")
    }
}
