/*
 * Holds fixed composable lambdas for the device setup and store assignment screens as vals of one
 * object, so callers pass the same instance to slot parameters (button bodies, icons, field
 * labels, top bars, the snackbar host) instead of building a new lambda on each composition. None
 * of them read outside state; each draws only fixed text, icons and theme values. The two top bars
 * pass title lambdas from this object, and a snackbar lambda picks its color from the message
 * text.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared, capture-free composable pieces used by the setup screens. */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsSetupScreens {
    /**
     * RowScope receiver fits a Row-based slot such as a button body; icon, 8dp gap, then text. The
     * text is forced white, while the icon has no tint and so takes the container's content color.
     */
    internal val configureWifiButtonContent: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.Settings, contentDescription =  null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Skonfiguruj WiFi", color = Color.White)
        }
    /**
     * Neither icon nor text sets a color, so both follow the content color of the surrounding
     * container.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.Refresh, contentDescription =  null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Ponów próbę")
        }
    /**
     * Same label as retryButtonContent but with white text, for callers whose container needs it.
     */
    internal val retryButtonContentWhite: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.Refresh, contentDescription =  null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Ponów próbę", color = Color.White)
        }
    /**
     * Same icon as configureWifiButtonContent with a different label and no forced text color.
     */
    internal val checkWifiButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.Settings, contentDescription =  null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Sprawdź WiFi")
        }
    /**
     * Carries a content description because it is the only content of its slot, unlike the
     * decorative icons here whose meaning comes from the text beside them.
     */
    internal val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Wróć",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    /**
     * Small 16dp red icon; its tint is fixed, so it does not follow the theme.
     */
    internal val closeErrorIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Zamknij błąd",
                modifier = Modifier.size(16.dp),
                tint = Color.Red
            )
        }
    /**
     * Read by deviceSetupTopBar when that lambda runs, not when the object is built, so the order
     * of the two vals does not matter.
     */
    internal val deviceSetupTitle: @Composable () -> Unit = {
            Text(
                "Konfiguracja urządzenia",
                style = MaterialTheme.typography.headlineSmall
            )
        }
    /**
     * The title passes the stored deviceSetupTitle instance, so the same lambda object is reused on
     * every recomposition instead of being created again.
     */
    internal val deviceSetupTopBar: @Composable () -> Unit =
        {
            TopAppBar(
                title = deviceSetupTitle,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    /**
     * Label and placeholder are separate lambdas, one for each slot of a text field.
     */
    internal val activationPasswordLabel: @Composable () -> Unit = { Text("Hasło aktywacyjne") }
    internal val activationPasswordPlaceholder: @Composable () -> Unit =
        { Text("Wprowadź hasło aktywacyjne") }
    /**
     * Null description marks the icon as decorative, so accessibility services skip it.
     */
    internal val lockIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription =  null)
    }
    /**
     * Used only as the title of storeAssignmentTopBar, in the same headline style as
     * deviceSetupTitle.
     */
    internal val storeAssignmentTitle: @Composable () -> Unit = {
            Text(
                "Przypisanie sklepu",
                style = MaterialTheme.typography.headlineSmall
            )
        }
    /**
     * Same layout as deviceSetupTopBar. Only the title lambda differs.
     */
    internal val storeAssignmentTopBar: @Composable () -> Unit =
        {
            TopAppBar(
                title = storeAssignmentTitle,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    /**
     * Color comes only from a case-sensitive substring check on the message: text containing
     * "pomyślnie" gets the primary color, while any other text, including an empty message or one
     * with a capital P, gets the error color.
     */
    internal val storeSnackbar: @Composable (SnackbarData) -> Unit =
        { data ->
            val isSuccess = data.visuals.message.contains("pomyślnie")
            Snackbar(
                snackbarData = data,
                containerColor = if (isSuccess) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
        }
    /**
     * Label for the store search field, paired with the placeholder below.
     */
    internal val storeSearchLabel: @Composable () -> Unit =
        { Text("Wyszukaj sklep") }
    /**
     * Placeholder text is shown only while the field is empty.
     */
    internal val storeSearchPlaceholder: @Composable () -> Unit =
        { Text("Wpisz nazwę sklepu, miasto lub numer") }
    /**
     * No tint, so it follows the field's icon color.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription =  null
        )
    }
    /**
     * Although the receiver is ColumnScope, the whole body is one Row, so the spinner and text sit
     * side by side inside 24dp padding.
     */
    internal val assigningStoreCardContent: @Composable ColumnScope.() -> Unit =
        {
            Row(
                modifier = Modifier.padding(24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The indicator has no progress value, so it spins with no end until the caller
                // removes this content.
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                // 16dp gap, wider than the 8dp used in the button bodies.
                Spacer(modifier = Modifier.width(16.dp))
                Text("Przypisywanie sklepu...", style = MaterialTheme.typography.bodyLarge)
            }
        }
    /**
     * Tinted with the primary color, unlike searchIcon, so it keeps that color whatever its
     * container's content color is.
     */
    internal val storeLocationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.LocationOn,
            contentDescription =  null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
