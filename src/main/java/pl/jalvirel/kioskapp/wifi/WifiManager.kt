/*
 * Provides the Wi-Fi screen pieces for the kiosk: two stateless composables draw a network row and
 * a password dialog, while plain functions scan, report connection instructions and open system
 * settings. scanWifiNetworks turns the system's scan results into a deduplicated, strongest-first
 * WifiNetwork list handed to a callback. connectToWifiNetwork never connects; it always ends by
 * throwing an Exception whose message is a user-facing instruction. openWifiSettings first calls
 * MainActivity.enableWifiSettingsAccess, then after a 300 ms delay tries three settings intents in
 * turn. That call must come before the delayed launch, and it needs a live MainActivity.
 */
package pl.jalvirel.kioskapp.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import pl.jalvirel.kioskapp.MainActivity

/**
 * Draws one tappable card for a network, and the whole card triggers onClick. Every colour depends
 * on isConnected: a connected network gets the primaryContainer family, and any other gets surface
 * and onSurface variants.
 */
@Composable
fun WifiNetworkItem(
    network: WifiNetwork,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable { onClick() },
        colors = CardDefaults.cardColors(
            containerColor = if (network.isConnected)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.surface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = null,
                    modifier = Modifier.size(24.dp),
                tint = if (network.isConnected)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The weight(1f) column takes all width left after the icon and spacer, which pins the
            // signal text to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = network.ssid,
                    color = if (network.isConnected)
                        MaterialTheme.colorScheme.onPrimaryContainer
                    else
                        MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label comes only from isOpen, so a connected open network reads "Otwarta
                    // • Połączono".
                    Text(
                        text = if (network.isOpen) "Otwarta" else "Zabezpieczona",
                        color = if (network.isConnected)
                            MaterialTheme.colorScheme.onPrimaryContainer
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (network.isConnected) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "• Połączono",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // signalStrength is printed as a bare number with a percent sign, so the 0..99 range
            // set by scanWifiNetworks shows as "0%" to "99%".
            Text(
                text = "${network.signalStrength}%",
                color = if (network.isConnected)
                    MaterialTheme.colorScheme.onPrimaryContainer
                else
                    MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Holds no state of its own: the caller owns password and must feed each onPasswordChange value
 * back in, or the field will not change. Tapping outside or pressing back runs the same onDismiss
 * as the cancel button.
 */
@Composable
fun WifiPasswordDialog(
    network: WifiNetwork,
    password: String,
    onPasswordChange: (String) -> Unit,
    onConnect: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = "Połącz z siecią",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall
                )

                Text(
                    text = network.ssid,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = { Text("Hasło") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        focusedLabelColor = MaterialTheme.colorScheme.primary
                    )
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Anuluj")
                    }
                    // isNotBlank keeps the button disabled for empty or whitespace-only input. For
                    // example, "   " cannot be submitted, but " a " can.
                    Button(
                        onClick = onConnect,
                        modifier = Modifier.weight(1f),
                        enabled = password.isNotBlank()
                    ) {
                        Text("Połącz")
                    }
                }
            }
        }
    }
}

/**
 * Reports through onResult rather than a return value. Any exception, including one from startScan
 * or from reading scanResults, is logged and turned into an empty list, so the caller sees failure
 * the same way as "no networks".
 */
@SuppressLint("MissingPermission")
fun scanWifiNetworks(
    wifiManager: WifiManager,
    onResult: (List<WifiNetwork>) -> Unit
) {
    try {
        @Suppress("DEPRECATION")
        wifiManager.startScan()
        // startScan only asks for a new scan, which finishes asynchronously. The list built here
        // is whatever results the system holds at the moment scanResults is read.
        val scanResults = wifiManager.scanResults
        
        // The safe calls let a null scanResults fall through to emptyList() without throwing.
        val networks = scanResults?.map { result ->
            WifiNetwork(
                ssid = result.SSID.removePrefix("\"").removeSuffix("\"").ifBlank { "<Ukryta sieć>" },
                bssid = result.BSSID,
                signalStrength = WifiManager.calculateSignalLevel(result.level, 100),
                isOpen = result.capabilities.isEmpty() || 
                         (!result.capabilities.contains("WPA") && 
                          !result.capabilities.contains("WEP") &&
                          !result.capabilities.contains("SAE")),
                isConnected = false
            )
        }?.sortedByDescending { 
            it.signalStrength 
        }?.distinctBy { 
            // After the sort, the strongest access point of each name is kept
            it.ssid 
        } ?: emptyList()
        
        onResult(networks)
    } catch (e: Exception) {
        Log.e("WifiManager", "Error scanning WiFi networks", e)
        onResult(emptyList())
    }
}

/**
 * Declared to throw, and it does on every path: the only output is the Exception message, which is
 * shown to the user. Callers must treat a throw as the normal result, not as an error. The message
 * differs by whether Wi-Fi is enabled and, if it is, by whether the network is open.
 */
@Throws(Exception::class)
fun connectToWifiNetwork(
    context: Context,
    wifiManager: WifiManager,
    network: WifiNetwork,
    password: String
) {
    try {
        Log.d("WifiManager", "Starting WiFi connection for Android 13+: ${network.ssid}")
        Log.d("WifiManager", "Network details - SSID: ${network.ssid}, isOpen: ${network.isOpen}, signal: ${network.signalStrength}%")

        // Only this state check uses wifiManager. The chosen branch decides between instructions
        // on how to connect and a request to turn Wi-Fi on.
        @Suppress("DEPRECATION")
        if (wifiManager.isWifiEnabled) {
            Log.d("WifiManager", "Android 13+ detected - directing user to system settings")
            
            // For Android 13+, we direct user to system WiFi settings instead of programmatic connection
            val message = if (network.isOpen) {
                "Połącz się z siecią \"${network.ssid}\" przez Ustawienia → WiFi. Sieć jest otwarta (bez hasła)."
            } else {
                "Połącz się z siecią \"${network.ssid}\" przez Ustawienia → WiFi, podając hasło sieci."
            }
            
            throw Exception(message)
        } else {
            Log.e("WifiManager", "WiFi is disabled, cannot connect")
            throw Exception("WiFi jest wyłączony. Włącz WiFi w ustawieniach urządzenia.")
        }
    } catch (e: Exception) {
        // Only a fixed text is logged; the message itself goes to the caller
        Log.e("WifiManager", "WiFi connection process error")
        // Rethrowing the same instance keeps the Polish instruction text intact for the caller.
        throw e
    }
}

/**
 * Must be called from the main thread, because the Toast and Handler work starts immediately.
 * mainActivityInstance takes precedence, and the singleton is used only when it is null. Without
 * any MainActivity, the function shows a Toast and stops before kiosk mode is touched, so no
 * settings screen is opened.
 */
fun openWifiSettings(context: Context, mainActivityInstance: MainActivity? = null) {
    try {
        Log.d("WifiManager", "Opening WiFi settings - disabling kiosk mode temporarily")
        
        // Get MainActivity instance for WiFi settings access
        val mainActivity = mainActivityInstance ?: findMainActivity(context)
        
        if (mainActivity == null) {
            Log.e("WifiManager", "❌ Cannot open WiFi Settings - MainActivity not available!")
            Log.e("WifiManager", "This usually happens when MainActivity is destroyed or in background")
            
            // Show user-friendly error message
            Toast.makeText(
                context,
                "Nie można otworzyć ustawień WiFi.\nSpróbuj wrócić do głównego ekranu i ponowić próbę.",
                Toast.LENGTH_LONG
            ).show()
            
            return
        }
        
        Log.d("WifiManager", "✅ MainActivity found: $mainActivity - disabling kiosk mode")
        
        // Disable kiosk mode temporarily for WiFi settings access
        mainActivity.enableWifiSettingsAccess()
        
        // Kiosk mode is relaxed before this point, and the launch waits 300 ms on the main looper,
        // so the activity switch happens only after that call has returned. The lambda keeps
        // context alive until it runs.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // First choice is the Settings.Panel Wi-Fi panel, which exists from API 29. On
                // older systems or on failure, control moves to the catch below.
                val intent = Intent(Settings.Panel.ACTION_WIFI).apply {
                    // NEW_TASK is needed because context may be a non-Activity context.
                    // EXCLUDE_FROM_RECENTS keeps the settings screen out of the recents list.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                }
                context.startActivity(intent)
                Log.d("WifiManager", "WiFi panel opened successfully (Panel API)")
            } catch (e: Exception) {
                // Second attempt opens the full Wi-Fi settings screen with the same flags.
                try {
                    Log.w("WifiManager", "Panel API failed, trying standard Settings: ${e.message}")
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    }
                    context.startActivity(intent)
                    Log.d("WifiManager", "WiFi settings opened successfully")
                } catch (e: Exception) {
                    Log.e("WifiManager", "Failed to open WiFi settings: ${e.message}", e)
                    
                    Toast.makeText(
                        context,
                        "Błąd: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    
                    // Last resort after the error Toast: the general settings screen. If this also
                    // fails, the failure is only logged, and kiosk mode stays relaxed.
                    try {
                        val intent = Intent(Settings.ACTION_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        context.startActivity(intent)
                        Log.d("WifiManager", "Opened general settings as fallback")
                    } catch (e: Exception) {
                        Log.e("WifiManager", "All settings opening methods failed: ${e.message}", e)
                    }
                }
            }
        }, 300)
    } catch (e: Exception) {
        // Catches only failures before the delayed launch, such as an exception from
        // enableWifiSettingsAccess. Errors inside the posted block are handled by its own nested
        // catches.
        Log.e("WifiManager", "Failed to enable WiFi settings access: ${e.message}", e)
        Toast.makeText(
            context,
            "Błąd: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Reads only MainActivity.instance and never uses context. Both a null instance and an exception
 * thrown while reading it produce null, which openWifiSettings treats as "cannot open settings".
 */
private fun findMainActivity(context: Context): MainActivity? {
    return try {
        Log.d("WifiManager", "Attempting to find MainActivity instance...")
        
        // Use the singleton instance
        val instance = MainActivity.instance
        if (instance != null) {
            Log.d("WifiManager", "✅ Found MainActivity instance: $instance")
            return instance
        }
        
        Log.w("WifiManager", "⚠️ MainActivity.instance is null - MainActivity not created yet?")
        null
        
    } catch (e: Exception) {
        Log.e("WifiManager", "❌ Failed to access MainActivity.instance", e)
        e.printStackTrace()
        null
    }
}
