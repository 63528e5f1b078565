/*
 * Stores the device's refresh token, its short-lived access token with an expiry time, its serial
 * and a registered flag in an encrypted SharedPreferences file. Saving a refresh token marks the
 * device as registered, and clearTokens undoes both. Readers compare the stored expiry with the
 * current time to decide whether the access token is usable. getAuthorizationHeader builds its
 * header from that check.
 */
package pl.jalvirel.kioskapp.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenManager(context: Context) {
    
    companion object {
        private const val REFRESH_TOKEN_KEY = "refresh_token"
        private const val DEVICE_SERIAL_KEY = "device_serial"
        private const val ACCESS_TOKEN_KEY = "access_token"
        private const val ACCESS_TOKEN_EXPIRY_KEY = "access_token_expiry"
        private const val DEVICE_REGISTERED_KEY = "device_registered"
    }
    
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "kiosk_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    
    /**
     * Writing the token and the registered flag in one apply() keeps isDeviceRegistered consistent
     * with the stored token.
     */
    fun saveRefreshToken(token: String) {
        Log.d("TokenManager", "Saving refresh token")
        sharedPreferences.edit()
            .putString(REFRESH_TOKEN_KEY, token)
            .putBoolean(DEVICE_REGISTERED_KEY, true)
            .apply()
    }
    
    fun getRefreshToken(): String? {
        return sharedPreferences.getString(REFRESH_TOKEN_KEY, null)
    }
    
    /**
     * The expiry is an absolute wall-clock time in milliseconds. With the default of 4 hours it is
     * now + 14,400,000 ms.
     */
    fun saveAccessToken(token: String, expiryHours: Int = 4) {
        val expiry = System.currentTimeMillis() + (expiryHours * 60 * 60 * 1000)
        Log.d("TokenManager", "Saving access token, expires at: $expiry")
        sharedPreferences.edit()
            .putString(ACCESS_TOKEN_KEY, token)
            .putLong(ACCESS_TOKEN_EXPIRY_KEY, expiry)
            .apply()
    }
    
    /**
     * A token without a stored expiry reads an expiry of 0 and is treated as expired. The check is
     * strict, so at exactly the expiry millisecond the token is already rejected.
     */
    fun getValidAccessToken(): String? {
        val token = sharedPreferences.getString(ACCESS_TOKEN_KEY, null)
        val expiry = sharedPreferences.getLong(ACCESS_TOKEN_EXPIRY_KEY, 0)
        val now = System.currentTimeMillis()
        
        return if (token != null && now < expiry) {
            Log.d("TokenManager", "Access token is valid")
            token
        } else {
            Log.d("TokenManager", "Access token expired or not found")
            null
        }
    }
    
    /**
     * Returns true when less than 600,000 ms remain. That includes tokens that have already
     * expired and the case where no expiry is stored, because 0 minus the current time is
     * negative. For example, 5 minutes left gives 300,000 < 600,000, so it returns true.
     */
    fun isAccessTokenExpiringSoon(): Boolean {
        val expiry = sharedPreferences.getLong(ACCESS_TOKEN_EXPIRY_KEY, 0)
        val now = System.currentTimeMillis()
        val tenMinutes = 10 * 60 * 1000
        
        return (expiry - now) < tenMinutes
    }
    
    fun saveDeviceSerial(serial: String) {
        Log.d("TokenManager", "Saving device serial")
        sharedPreferences.edit().putString(DEVICE_SERIAL_KEY, serial).apply()
    }
    
    fun getDeviceSerial(): String? {
        return sharedPreferences.getString(DEVICE_SERIAL_KEY, null)
    }
    
    /**
     * Both the flag and the refresh token must be present, so a set flag without a stored token
     * still reads as unregistered.
     */
    fun isDeviceRegistered(): Boolean {
        return sharedPreferences.getBoolean(DEVICE_REGISTERED_KEY, false) && 
               getRefreshToken() != null
    }
    
    /**
     * Keeps the device serial and sets the flag to false rather than removing it.
     */
    fun clearTokens() {
        Log.d("TokenManager", "Clearing all tokens")
        sharedPreferences.edit()
            .remove(REFRESH_TOKEN_KEY)
            .remove(ACCESS_TOKEN_KEY)
            .remove(ACCESS_TOKEN_EXPIRY_KEY)
            .putBoolean(DEVICE_REGISTERED_KEY, false)
            .apply()
    }
    
    /**
     * Returns null whenever getValidAccessToken does, so callers cannot tell an expired token from
     * a missing one.
     */
    fun getAuthorizationHeader(): String? {
        val token = getValidAccessToken()
        return if (token != null) "Bearer $token" else null
    }
}
