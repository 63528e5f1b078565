/*
 * Gates a hidden settings screen behind a password dialog. The activity keeps a remembered flag
 * that starts false, so `PasswordDialog` is shown first. The dialog compares the typed text with a
 * string resource and calls back on a match, which sets the flag and swaps the dialog for
 * `HiddenSettingsScreen`. Cancelling the dialog, dismissing it, or pressing back on the settings
 * screen finishes the activity.
 */
package pl.jalvirel.kioskapp

import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pl.jalvirel.kioskapp.ui.HiddenSettingsScreen

/**
 * Ukryta aktywność z ustawieniami chroniona hasłem
 * Po wprowadzeniu poprawnego hasła pokazuje ekran ukrytych ustawień
 */
class HiddenSettingsActivity : BaseKioskActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Dodanie logów dla diagnostyki
        Log.d("HiddenSettings", "HiddenSettingsActivity created")

        setContent {
            // Plain `remember` keeps the flag across recompositions but not across activity
            // recreation, so after a rotation the flag is false again and the password is asked
            // for again.
            val showSettings = remember { mutableStateOf(false) }

            MaterialTheme {
                // Setting the flag recomposes this block and removes the dialog from composition.
                // Nothing sets it back to false, so the dialog can only return if the activity is
                // recreated.
                if (showSettings.value) {
                    // Pokaż ekran ukrytych ustawień
                    Surface {
                        // Back ends the whole activity rather than returning to the password
                        // dialog.
                        HiddenSettingsScreen(
                            onBack = {
                                Log.d("HiddenSettings", "Back button clicked - finishing activity")
                                finish()
                            }
                        )
                    }
                } else {
                    // Pokaż dialog wprowadzania hasła
                    PasswordDialog(
                        onPasswordCorrect = {
                            Log.d("HiddenSettings", "Correct password entered - showing settings")
                            showSettings.value = true
                        },
                        onDismiss = {
                            Log.d("HiddenSettings", "Password dialog dismissed - finishing activity")
                            finish()
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun PasswordDialog(
    onPasswordCorrect: () -> Unit,
    onDismiss: () -> Unit
) {
    // Both states belong to the dialog, so they are discarded when the dialog leaves composition
    // after a correct password.
    val password = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    // The check is an exact string equality, with no trimming or case folding. For example, "abc "
    // does not match "abc".
    val expectedPassword = stringResource(R.string.hidden_settings_password)

    // Tapping outside the dialog or pressing back calls `onDismiss`, which finishes the activity
    // just like Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Wprowadź hasło dostępu")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Wprowadź hasło aby uzyskać dostęp do ukrytych ustawień")

                // Any edit clears the error flag, so the red state and message disappear until the
                // next failed attempt.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { 
                        password.value = it
                        showError.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Hasło") },
                    isError = showError.value,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )

                // The message appears only after a failed confirm and lasts until the text
                // changes.
                if (showError.value) {
                    Text(
                        text = "Nieprawidłowe hasło",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (password.value == expectedPassword) {
                        // Pomyślne logowanie - przekazujemy info do rodzica
                        onPasswordCorrect()
                    } else {
                        // The typed text is kept, so the user can correct it instead of retyping.
                        showError.value = true
                        Log.d("HiddenSettings", "Incorrect password entered")
                    }
                }
            ) {
                Text("Zaloguj")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Anuluj")
            }
        }
    )
}
