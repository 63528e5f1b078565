/*
 * Builds a Gotham font family from three bundled cuts and a Material 3 Typography that swaps in
 * that family for all fifteen text styles. Sizes, line heights, letter spacing and weights stay at
 * the Material defaults. A style asking for a weight with no cut here falls back to the nearest
 * cut the family has.
 */
package pl.jalvirel.kioskapp.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import pl.jalvirel.kioskapp.R

/** The Gotham family: light, book and bold cuts. */
val gothamFontFamily = FontFamily(
    Font(R.font.gotham_light, FontWeight.Light),
    Font(R.font.gotham_book, FontWeight.Normal),
    Font(R.font.gotham_bold, FontWeight.Bold)
)

/**
 * Material 3's default scale serves as the source; each copy below changes only fontFamily.
 */
private val defaultTypography = Typography()

/** Material 3's type scale set in Gotham. */
val appTypography = Typography(
    displayLarge = defaultTypography.displayLarge.copy(fontFamily = gothamFontFamily),
    displayMedium = defaultTypography.displayMedium.copy(fontFamily = gothamFontFamily),
    displaySmall = defaultTypography.displaySmall.copy(fontFamily = gothamFontFamily),
    headlineLarge = defaultTypography.headlineLarge.copy(fontFamily = gothamFontFamily),
    headlineMedium = defaultTypography.headlineMedium.copy(fontFamily = gothamFontFamily),
    headlineSmall = defaultTypography.headlineSmall.copy(fontFamily = gothamFontFamily),
    titleLarge = defaultTypography.titleLarge.copy(fontFamily = gothamFontFamily),
    titleMedium = defaultTypography.titleMedium.copy(fontFamily = gothamFontFamily),
    titleSmall = defaultTypography.titleSmall.copy(fontFamily = gothamFontFamily),
    bodyLarge = defaultTypography.bodyLarge.copy(fontFamily = gothamFontFamily),
    bodyMedium = defaultTypography.bodyMedium.copy(fontFamily = gothamFontFamily),
    bodySmall = defaultTypography.bodySmall.copy(fontFamily = gothamFontFamily),
    labelLarge = defaultTypography.labelLarge.copy(fontFamily = gothamFontFamily),
    labelMedium = defaultTypography.labelMedium.copy(fontFamily = gothamFontFamily),
    labelSmall = defaultTypography.labelSmall.copy(fontFamily = gothamFontFamily)
)
