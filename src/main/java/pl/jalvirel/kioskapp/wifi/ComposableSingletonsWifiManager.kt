/*
 * Defines fixed Polish text composables kept as top-level values for reuse as labels.
 */
package pl.jalvirel.kioskapp.wifi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels for the WiFi connection UI
val wifiPasswordLabel: @Composable () -> Unit = { Text("Hasło WiFi") }

/**
 * The RowScope receiver matches a Material button's content slot.
 */
val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Anuluj") }

val connectButtonLabel: @Composable RowScope.() -> Unit = { Text("Połącz") }
