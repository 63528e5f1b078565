package pl.jalvirel.kioskapp

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: the tablet as Robolectric hosts it. Starts the backend stand-in, makes this package
 * the device owner on a connected network with the server setting pointing at the stand-in, and
 * launches MainActivity from the launcher intent. It prints what each screen shows as the flow
 * moves on and writes target/start-screen.png. Run: mvn -q test -Dtest=KioskTabletStart
 * (-Dstart.seconds=N runs N seconds, 20 by default; -Dstart.registered=true starts a tablet
 * already registered with the stand-in and assigned to a store).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskTabletStart {
    private val host = TestHost(runsScreenSchedule = true)

    @OptIn(ExperimentalTestApi::class)
    private val compose: ComposeTestRule = createEmptyComposeRule(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        val app = host.app
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskDeviceAdminReceiver::class.java))
        println("[start] backend stand-in at ${host.backend.url()}")
        if (System.getProperty("start.registered") == "true") {
            host.registerAndAssign()
            println("[start] registered with the stand-in and assigned to store 101")
        }

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, MainActivity::class.java))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        var shown = ""
        repeat((System.getProperty("start.seconds", "20").toLong() * 10).toInt()) { tick ->
            if (tick % 50 == 49) host.announceNetwork()
            host.runStartedServices()

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val text = screenText(compose)
            if (text != shown) {
                shown = text
                println("[screen] $text")
            }
        }

        val content = activity.window.decorView
        val bitmap = Bitmap.createBitmap(content.width.coerceAtLeast(1), content.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot: target/start-screen.png")
    }
}

/** The texts of the Compose screens now shown, in semantics order. */
fun screenText(compose: ComposeTestRule): String {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
        node.children.forEach(::walk)
    }
    runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes() }
        .getOrDefault(emptyList()).forEach(::walk)
    return texts.joinToString(" | ")
}
