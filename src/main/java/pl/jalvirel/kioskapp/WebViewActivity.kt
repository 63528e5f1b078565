package pl.jalvirel.kioskapp

import android.os.Bundle
import android.util.Log
import android.webkit.WebViewClient
import pl.jalvirel.kioskapp.databinding.ActivityWebviewBinding

/**
 * The products page in a WebView. Its address comes from the PRODUCTS_URL_PROPERTY setting; no
 * address is named in the code.
 */
class WebViewActivity : BaseKioskActivity() {

    companion object {
        /** The system property that holds the products page's address. */
        const val PRODUCTS_URL_PROPERTY = "kioskapp.products.url"
    }

    private lateinit var binding: ActivityWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.webViewClient = WebViewClient()
        binding.webView.settings.javaScriptEnabled = true
        val url = System.getProperty(PRODUCTS_URL_PROPERTY)
        if (url != null) {
            Log.d("WebView", "Loading products page: $url")
            binding.webView.loadUrl(url)
        } else {
            Log.e("WebView", "No products page address set ($PRODUCTS_URL_PROPERTY)")
        }

        binding.closeButton.setOnClickListener {
            Log.d("WebView", "Close button clicked")
            finish()
        }
    }
}
