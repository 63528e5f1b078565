/*
 * Renders one memory-game card as a Compose card that turns about the Y axis when revealed, fades
 * and scales in when it first appears, and grows slightly once matched. MemoryCard derives each
 * animated value from card.state or isRevealed and applies them all in one graphicsLayer, then
 * shows CardFront or CardBack according to isRevealed. CardFront draws a dark border around
 * CardFrontContent, which picks a Coil-loaded image with an emoji fallback, a placeholder emoji,
 * or a question mark. Clicks go straight to onClick and are enabled only while card.canFlip is
 * true.
 */
package pl.jalvirel.kioskapp.game.ui.components

import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.jalvirel.kioskapp.R
import pl.jalvirel.kioskapp.game.domain.CardState
import pl.jalvirel.kioskapp.game.domain.GameCard

/**
 * Single card in the grid with 3D flip animation
 */
@Composable
fun MemoryCard(
    card: GameCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enterDelay: Int = 0
) {
    // Read once so that the rotation target and the face choice below both come from the same
    // value.
    val isRevealed = card.isRevealed()
    
    // Flip animation
    val animatedFlipRotation by animateFloatAsState(
        targetValue = if (isRevealed) 180f else 0f,
        animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing),
        label = "card_flip"
    )
    
    // Revealed and matched cards use a light tint of the dominant color
    val baseMatchedColor = card.asset.dominantColor?.let {
        // Keeps 88% white and 12% of the dominant color; for example, pure red gives about (255,
        // 224, 224). A null dominantColor gives plain white.
        lerp(Color.White, Color(it), 0.12f)
    } ?: Color.White
    val backgroundColor by animateColorAsState(
        targetValue = when (card.state) {
            // Same dark color as the front border and the question-mark text.
            CardState.HIDDEN -> Color(0xFF001428)
            CardState.REVEALED, CardState.MATCHED -> baseMatchedColor
        },
        animationSpec = tween(300),
        label = "card_color"
    )
    
    // Matched card scale pulse
    val matchedScale by animateFloatAsState(
        targetValue = if (card.state == CardState.MATCHED) 1.02f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "matched_scale"
    )
    
    // Entrance animation - staggered appearance
    var isVisible by remember { mutableStateOf(false) }
    // The keyless effect runs once each time the card enters composition. Because isVisible starts
    // false, the entrance animations begin at 0 alpha and 0.9 scale and then move to 1 instead of
    // showing the card at full size at once.
    LaunchedEffect(Unit) {
        isVisible = true
    }
    
    // Only the fade honours enterDelay. With enterDelay = 200, the card stays transparent for 200
    // ms and then fades in over 300 ms.
    val entranceAlpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 300,
            delayMillis = enterDelay
        ),
        label = "entrance_alpha"
    )
    // This spring starts at once with no delay, so with a large enterDelay most of the growth from
    // 0.9 to 1 happens while the card is still invisible.
    val entranceScale by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0.9f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "entrance_scale"
    )
    
    // Modifier order matters: graphicsLayer comes before clickable, so the touch ripple is drawn
    // inside the rotated, scaled and clipped layer.
    Card(
        modifier = modifier
            .graphicsLayer {
                rotationY = animatedFlipRotation
                // Scaling by density keeps the perspective of the turn similar across screen
                // densities; a smaller distance would distort the card more at mid-rotation.
                cameraDistance = 12f * density
                
                // Apply entrance animation (fade + scale)
                alpha = entranceAlpha
                // The two scales multiply: a fully entered matched card is 1 × 1.02 = 1.02, and a
                // matched card still at 0.9 entrance scale is 0.918.
                scaleX = entranceScale * matchedScale
                scaleY = entranceScale * matchedScale
                
                // Clip to the layer bounds
                clip = true
            }
            .clickable(enabled = card.canFlip, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = when (card.state) {
                // Revealed and matched cards lie flat, and only hidden cards are raised. The 4.dp
                // pressed elevation can only show while clickable is enabled.
                CardState.MATCHED -> 0.dp  // No shadow for matched cards
                CardState.REVEALED -> 0.dp  // No shadow for revealed cards
                CardState.HIDDEN -> 2.dp
            },
            pressedElevation = 4.dp
        ),
        border = null  // No border for any state - clean card design
    ) {
        // Card content container
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Counter-rotate at original layer for NO FLIP effect (cards rotate, but content always faces user)
            Box(
                modifier = Modifier.graphicsLayer {
                    // Freeze rotation: if card has rotated past 90°, rotate content back 180° so it faces forward
                    rotationY = if (animatedFlipRotation > 90f) 180f else 0f
                },
                contentAlignment = Alignment.TopStart
            ) {
                // The face follows isRevealed, not the angle, so the new face appears as soon as
                // the flip starts. Past 90° the outer layer's contents would read mirrored, and
                // the inner 180° counter-rotation keeps them facing the viewer.
                if (isRevealed) {
                    // Show front face
                    CardFront(card)
                } else {
                    // Show back face
                    CardBack()
                }
            }
        }
    }
}

/**
 * Card front (revealed state)
 */
@Composable
private fun CardFront(card: GameCard) {
    // Log rendering state for debugging
    LaunchedEffect(card.id) {
        // Keyed on card.id, so this logs once per card while the front stays composed, not on
        // every recomposition.
        Log.d("MemoryCard", """
            🎴 CardFront rendering:
            - id: ${card.id}
            - hasImage: ${card.asset.hasImage}
            - imageSource: ${card.asset.imageSource}
            - localPath: ${card.asset.localPath}
            - imageUrl: ${card.asset.imageUrl}
            - emoji: ${card.asset.emoji}
            - isPlaceholder: ${card.asset.isPlaceholder}
        """.trimIndent())
    }
    
    // The 12.dp padding keeps the content clear of the 3.dp border, which is drawn on the same
    // shape as the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .border(
                width = 3.dp,
                color = Color(0xFF001428),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        CardFrontContent(card)
    }
}

/**
 * Card front content
 */
@Composable
private fun CardFrontContent(card: GameCard) {
    // Branch order matters: a usable image wins even for a placeholder asset, and the placeholder
    // emoji is used only when there is no image.
    when {
        card.asset.hasImage && card.asset.imageSource != null -> {
            // Image available
            Log.d("MemoryCard", "🖼️ Attempting to load image for ${card.id} from: ${card.asset.imageSource}")
            
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Not keyed on the card, so once onError sets this flag the image is not tried
                // again while this branch stays in composition.
                var hasFailed by remember { mutableStateOf(false) }
                
                if (!hasFailed) {
                    // Sized to 85% of the box. onError sets hasFailed, which causes a
                    // recomposition that shows the emoji branch instead.
                    coil.compose.AsyncImage(
                        model = card.asset.imageSource,
                        contentDescription = card.id,
                        modifier = Modifier.fillMaxSize(0.85f),
                        contentScale = ContentScale.Fit, // Fit to prevent clipping
                        onSuccess = {
                            Log.d("MemoryCard", "✅ Image loaded successfully for ${card.id}")
                        },
                        onError = { error ->
                            Log.e("MemoryCard", "❌ Image load FAILED for ${card.id}: ${error.result.throwable.message}")
                            hasFailed = true
                        }
                    )
                } else {
                    // Fallback to emoji if image fails to load
                    Log.w("MemoryCard", "⚠️ Showing emoji fallback for ${card.id}")
                    // Falls back to "?" when the asset has no emoji. No color is given here, so
                    // the text uses the ambient content color, unlike the dark mark in the final
                    // branch.
                    Text(
                        text = card.asset.emoji ?: "?",
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The !! on the emoji below relies on this condition already having checked it for null.
        card.asset.isPlaceholder && card.asset.emoji != null -> {
            Log.d("MemoryCard", "📝 Showing placeholder emoji for ${card.id}: ${card.asset.emoji}")
            Text(
                text = card.asset.emoji!!,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
        }
        else -> {
            // Reached when no image is usable and the asset is either not a placeholder or has no
            // emoji.
            Log.w("MemoryCard", "❓ Showing question mark fallback for ${card.id}")
            Text(
                text = "?",
                // The revealed face is white or nearly so, hence the dark mark.
                color = Color(0xFF001428),
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Card back (hidden state) - Motorola logo outline
 */
@Composable
private fun CardBack() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Color.Unspecified draws the drawable in its own colors instead of tinting it with the
        // current content color. It fills 60% of the card back.
        Icon(
            painter = painterResource(id = R.drawable.motorola_s_outline_white),
            contentDescription = "Motorola",
            modifier = Modifier.fillMaxSize(0.6f),
            tint = Color.Unspecified // Original colors
        )
    }
}
