/*
 * Checks that WebViewActivity loads the page named by PRODUCTS_URL_PROPERTY into its WebView and
 * finishes when its close button is clicked. The property points at the host backend's produkty
 * path and is cleared in finally, so it never leaks into other tests.
 */
package pl.jalvirel.kioskapp

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun loadsTheConfiguredProductsPageAndCloses() {
        val page = host.backend.url() + "produkty"
        System.setProperty(WebViewActivity.PRODUCTS_URL_PROPERTY, page)
        try {
            val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
            // lastLoadedUrl records the loadUrl call itself, so the check does not depend on the
            // page actually loading.
            assertEquals(page, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            activity.findViewById<android.view.View>(R.id.closeButton).performClick()
            assertTrue(activity.isFinishing)
        } finally {
            System.clearProperty(WebViewActivity.PRODUCTS_URL_PROPERTY)
        }
    }
}
