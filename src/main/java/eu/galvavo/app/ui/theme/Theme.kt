/*
 * Builds a light and a dark Material 3 color scheme and exposes GalvaVoTheme, which picks one by a
 * flag and wraps content in MaterialTheme with the shared Typography. Roles not passed to a scheme
 * builder keep Material 3 defaults.
 */
package eu.galvavo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = CloudBlue,
    onPrimary = Color.White,
    secondary = CloudAmber,
    onSecondary = CloudSlate,
    tertiary = CloudMint,
    background = CloudIce,
    onBackground = CloudSlate,
    surface = CloudSurface,
    onSurface = CloudSlate,
    surfaceVariant = CloudSky,
    onSurfaceVariant = CloudMist,
    outline = CloudStroke,
    outlineVariant = CloudBlueSoft.copy(alpha = 0.45f)
)

/**
 * Only the brand accents come from the palette; background, surface, text and outline roles use
 * inline dark colors, and onPrimary is left at its default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CloudBlue,
    secondary = CloudAmber,
    tertiary = CloudMint,
    background = Color(0xFF0B1730),
    onBackground = Color(0xFFF2F7FF),
    surface = Color(0xFF13284B),
    onSurface = Color(0xFFF2F7FF),
    surfaceVariant = Color(0xFF203A65),
    onSurfaceVariant = Color(0xFFBAD0EC),
    outline = Color(0xFF4F84C7),
    outlineVariant = Color(0xFF315B92)
)

/**
 * darkTheme defaults to false rather than following the system setting, so callers must pass it
 * explicitly to get the dark scheme.
 */
@Composable
fun GalvaVoTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
