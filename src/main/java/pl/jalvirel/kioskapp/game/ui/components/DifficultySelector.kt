/*
 * Shows a vertically centered column with a heading and one fixed-width button for each
 * DifficultyLevel value. Pressing a button hands that level to onSelect, and the caller decides
 * what happens next.
 */
package pl.jalvirel.kioskapp.game.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.jalvirel.kioskapp.game.domain.DifficultyLevel

/**
 * One button per difficulty level, labelled with its display name.
 */
@Composable
fun DifficultySelector(onSelect: (DifficultyLevel) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Wybierz poziom", style = MaterialTheme.typography.headlineMedium)
        // Buttons follow the enum's declaration order. Each click lambda captures its own level,
        // so the second button always reports the second value.
        for (level in DifficultyLevel.values()) {
            Button(onClick = { onSelect(level) }, modifier = Modifier.width(280.dp)) {
                Text(level.displayName, fontSize = 20.sp)
            }
        }
    }
}
