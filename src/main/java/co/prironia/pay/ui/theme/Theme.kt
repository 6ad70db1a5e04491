/*
 * Builds one fixed light Material 3 color scheme from the palette constants and wraps any
 * composable content in it, together with the Typography from Type.kt.
 */
package co.prironia.pay.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep lightColorScheme defaults; white on-colors keep text readable on the
 * blue and navy fills.
 */
private val LightColors = lightColorScheme(
    primary = PrironiaBlue,
    onPrimary = Color.White,
    secondary = PrironiaNavy,
    onSecondary = Color.White,
    tertiary = PrironiaGreen,
    background = PrironiaBg,
    onBackground = PrironiaInk,
    surface = PrironiaCard,
    onSurface = PrironiaInk,
    surfaceVariant = PrironiaSurface,
    onSurfaceVariant = PrironiaMuted,
    error = PrironiaDanger,
    outline = PrironiaCardBorder,
)

@Composable
fun FiruxpayappTheme(content: @Composable () -> Unit) {
    // The same light scheme applies whatever the system dark-mode setting.
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography,
        content = content,
    )
}
