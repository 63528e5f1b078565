package pl.jalvirel.kioskapp

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The device admin component that makes this app the tablet's device owner (res/xml/device_admin_receiver.xml).
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        Log.d("KioskApp", "Device admin enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.d("KioskApp", "Device admin disabled")
    }
}
