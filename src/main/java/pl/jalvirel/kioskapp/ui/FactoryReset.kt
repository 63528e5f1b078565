/*
 * Wipes the device through DevicePolicyManager when this app is device owner, and otherwise
 * reports a Polish error through the caller's state holders. On both failure paths it sets the
 * error text, raises the error flag and clears the processing flag, so the caller's UI leaves its
 * busy state. After a successful wipeDevice call none of these states is touched.
 */
package pl.jalvirel.kioskapp.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import pl.jalvirel.kioskapp.KioskDeviceAdminReceiver

fun performFactoryReset(
    context: Context,
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>
) {
    try {
        Log.d("FactoryReset", "Starting factory reset process...")
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(context, KioskDeviceAdminReceiver::class.java)
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            Log.d("FactoryReset", "Device Owner confirmed, executing wipeDevice()")
            dpm.wipeDevice(0)
            Log.d("FactoryReset", "wipeDevice() completed")
        } else {
            Log.e("FactoryReset", "App is not Device Owner!")
            errorMessage.value = "Błąd: Aplikacja nie jest Device Owner"
            showError.value = true
            isProcessing.value = false
        }
    } catch (e: Exception) {
        Log.e("FactoryReset", "Factory reset failed", e)
        errorMessage.value = "Błąd podczas resetu: ${e.message}"
        showError.value = true
        isProcessing.value = false
    }
}
