/*
 * Declares the app palette as Compose colors packed as 0xAARRGGBB; Theme.kt assigns them to
 * Material 3 color roles.
 */
package eu.galvavo.app.ui.theme

import androidx.compose.ui.graphics.Color

val CloudBlue = Color(0xFF2A7FFF)
val CloudBlueDeep = Color(0xFF0E54C9)
val CloudBlueSoft = Color(0xFF9DD1FF)
val CloudSky = Color(0xFFEAF6FF)
val CloudIce = Color(0xFFF8FCFF)
/**
 * Here and in the next two colors the alpha byte is below 0xFF, so these surfaces and the stroke
 * are translucent.
 */
val CloudSurface = Color(0xE6FFFFFF)
val CloudSurfaceStrong = Color(0xF5FFFFFF)
val CloudStroke = Color(0x66BEDBFF)
val CloudSlate = Color(0xFF16335B)
val CloudMist = Color(0xFF7087A7)
val CloudAmber = Color(0xFF78B9FF)
val CloudMint = Color(0xFF67C9FF)
