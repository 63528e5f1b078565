/*
 * Exercises NetworkManager against Robolectric's ConnectivityManager shadow, whose active network
 * gets its capabilities set by hand. Reachability is checked against a MockWebServer.
 */
package pl.jalvirel.kioskapp.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The network always has the WiFi transport, which is what the connection type reports. The
     * internet capability is added only when asked for.
     */
    private fun setWifi(internet: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    @Test
    fun connectedWifiReportsInternetAndType() {
        setWifi(internet = true)
        val manager = NetworkManager(context)
        assertTrue(manager.isConnectedToInternet())
        assertEquals("WiFi", manager.getConnectionType())
        // The flow's first value reflects the state at collection time.
        assertTrue(runBlocking { manager.networkStatusFlow().first() })
    }

    @Test
    fun noActiveNetworkReportsNoInternet() {
        // Both the default network and its NetworkInfo are removed, so the manager sees no network
        // at all.
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        val manager = NetworkManager(context)
        assertFalse(manager.isConnectedToInternet())
        assertEquals("Brak połączenia", manager.getConnectionType())
    }

    @Test
    fun statusFlowEmitsAgainOnConnectivityChange() = runBlocking {
        setWifi(internet = false)
        val manager = NetworkManager(context)
        val values = mutableListOf<Boolean>()
        // take(2) ends the collection after two values, so join returns.
        val job = launch { manager.networkStatusFlow().take(2).toList(values) }
        // The change below is only seen by a callback that is already registered, so wait until
        // the flow has registered one.
        while (shadowOf(connectivityManager).networkCallbacks.isEmpty()) kotlinx.coroutines.yield()
        setWifi(internet = true)
        val network = connectivityManager.activeNetwork!!
        // The shadow is told of the change directly, so the test delivers it to each callback
        // itself. This gives false from the start, then true.
        shadowOf(connectivityManager).networkCallbacks.forEach {
            it.onCapabilitiesChanged(network, connectivityManager.getNetworkCapabilities(network)!!)
        }
        job.join()
        assertEquals(listOf(false, true), values)
    }

    @Test
    fun canReachServerAsksTheServer() = runBlocking {
        val server = MockWebServer()
        // Even a 404 counts as reachable; only the failed connection after shutdown gives false.
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        val manager = NetworkManager(context)
        assertTrue(manager.canReachServer(server.url("/").toString()))
        assertEquals("HEAD", server.takeRequest().method)
        server.shutdown()
        assertFalse(manager.canReachServer(server.url("/").toString()))
    }
}
