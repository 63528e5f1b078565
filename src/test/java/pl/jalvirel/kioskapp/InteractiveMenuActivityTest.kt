/*
 * Robolectric tests of the interactive menu built on its view binding. Each card must start its
 * activity and finish the menu, and the close button and inactivity must both finish it. Six taps
 * on the title must open hidden settings, and five must not. Timing is driven by advancing the
 * main looper's clock instead of waiting in real time.
 */
package pl.jalvirel.kioskapp

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.jalvirel.kioskapp.databinding.ActivityInteractiveMenuBinding
import pl.jalvirel.kioskapp.game.ui.MemoryGameActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InteractiveMenuActivityTest {
    /**
     * Built in a field initializer, so JUnit's fresh instance per test gives each test a new menu.
     */
    private val activity = Robolectric.buildActivity(InteractiveMenuActivity::class.java).setup().get()
    private val binding = ActivityInteractiveMenuBinding.bind(activity.findViewById(R.id.rootLayout))

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun cardsOpenTheirActivitiesAndCloseTheMenu() {
        binding.gameCard.performClick()
        assertEquals(MemoryGameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        // A second menu is needed because the first is already finishing.
        val second = Robolectric.buildActivity(InteractiveMenuActivity::class.java).setup().get()
        second.findViewById<android.view.View>(R.id.productsCard).performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)
        assertTrue(second.isFinishing)
    }

    @Test
    fun closeButtonAndInactivityFinishTheMenu() {
        binding.closeButton.performClick()
        // The check comes after the clock moves 2 s, so a finish posted with a shorter delay still
        // counts.
        idle(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)

        val idleMenu = Robolectric.buildActivity(InteractiveMenuActivity::class.java).setup().get()
        // Still open at 59 s, finished by 62 s, so the inactivity timeout lies between them.
        idle(Duration.ofSeconds(59))
        assertFalse(idleMenu.isFinishing)
        idle(Duration.ofSeconds(3))
        assertTrue(idleMenu.isFinishing)
    }

    @Test
    fun sixTapsOnTheTitleOpenHiddenSettingsFiveDoNot() {
        repeat(5) { binding.titleText.performClick() }
        // nextStartedActivity returns null when nothing was started, so five taps launch nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        binding.titleText.performClick()
        assertEquals(HiddenSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
