/*
 * Answers connectivity questions from ConnectivityManager: whether the active network has internet
 * capability, which transport it uses, a flow of that same check re-run on each default-network
 * callback, and whether a given server answers a HEAD request.
 */
package pl.jalvirel.kioskapp.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Internet availability from the platform's ConnectivityManager.
 */
class NetworkManager(context: Context) {

    companion object {
        private const val TAG = "NetworkManager"
        private const val REACH_TIMEOUT_MS = 5000
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Emits the current availability at once, then again on every connectivity change of the
     * default network, equal values included.
     */
    fun networkStatusFlow(): Flow<Boolean> = callbackFlow {
        // Each callback ignores the network it is given and asks again for the active network. So
        // the value sent is the overall state, not the state of the network that changed.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(isConnectedToInternet())
            }

            override fun onLost(network: Network) {
                trySend(isConnectedToInternet())
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(isConnectedToInternet())
            }
        }
        // Sent before registering, so a collector gets a value at once even if no callback fires.
        trySend(isConnectedToInternet())
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregisters the callback when the collector cancels; callbackFlow needs awaitClose to
        // keep the producer open until then.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    fun isConnectedToInternet(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun getConnectionType(): String {
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return when {
            // Checked in this order, so a network with both Wi-Fi and cellular transports reports
            // WiFi. No network, or an unlisted transport, gives "Brak połączenia".
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Komórkowe"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
            else -> "Brak połączenia"
        }
    }

    /**
     * A real HEAD request with a short timeout: any HTTP answer means the server is reachable.
     */
    suspend fun canReachServer(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = REACH_TIMEOUT_MS
            connection.readTimeout = REACH_TIMEOUT_MS
            connection.requestMethod = "HEAD"
            try {
                // Reading responseCode sends the request, and any status, 404 or 500 included,
                // counts as reachable. A connect or read longer than 5 s throws
                // SocketTimeoutException, which is an IOException, and gives false.
                connection.responseCode
                true
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            Log.w(TAG, "Server $url unreachable: ${e.message}")
            false
        }
    }
}
