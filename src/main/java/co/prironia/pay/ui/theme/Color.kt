/*
 * Holds the app's fixed palette as fully opaque ARGB constants (leading FF alpha); Theme.kt maps
 * several of them onto Material 3 color roles.
 */
package co.prironia.pay.ui.theme

import androidx.compose.ui.graphics.Color

// Palet FIRUXpay (tema terang)
val PrironiaBlue = Color(0xFF0742F2)
val PrironiaBlueLight = Color(0xFF0785F2)
val PrironiaNavy = Color(0xFF191659)
val PrironiaInk = Color(0xFF051726)
val PrironiaNeon = Color(0xFF66D998)
val PrironiaBlueDark = Color(0xFF0533C2)
val PrironiaBg = Color(0xFFF3F5FB)
val PrironiaCard = Color(0xFFFFFFFF)
val PrironiaCardBorder = Color(0xFFEAEDF6)
val PrironiaSurface = Color(0xFFF5F7FF)
val PrironiaOnSurface = Color(0xFF1B1F3B)
val PrironiaMuted = Color(0xFF6B7280)
val PrironiaHairline = Color(0xFFEEF1F7)

// Warna status
val PrironiaGreen = Color(0xFF0E9E63)
val PrironiaGreenSoft = Color(0xFFE7F8EF)
val PrironiaAmber = Color(0xFFB45309)
val PrironiaAmberSoft = Color(0xFFFFF4E5)
/**
 * PrironiaDanger becomes the scheme's error role, and PrironiaGreen becomes tertiary.
 */
val PrironiaDanger = Color(0xFFDC2626)
