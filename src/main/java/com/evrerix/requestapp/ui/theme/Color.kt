package com.evrerix.requestapp.ui.theme

import androidx.compose.ui.graphics.Color

// Core Cyberpunk Neon Palette: Electric Cyan
val DarkBackground = Color(0xFF0B0D12) // Near absolute black with slight blue tint
/**
 * 0xCC alpha is 204/255, about 80% opaque, so content behind it shows through.
 */
val DarkSurface = Color(0xCC1A1D27)     // Deep slate translucent surface (Glassmorphism layer)
/**
 * 0xB3 alpha is 179/255, about 70% opaque.
 */
val DarkSurfaceVariant = Color(0xB3222634) // Elevated translucent surface
/**
 * 0x33 alpha is 51/255, about 20% white over whatever lies beneath.
 */
val DarkBorder = Color(0x33FFFFFF)       // White-tinged translucent border

// Accent Colors
val CyanPrimary = Color(0xFF00E5FF)      // Electric Cyan
val CyanOnPrimary = Color(0xFF00363D)    // Dark text for cyan backgrounds
val CyanContainer = Color(0xFF004F58)    // Dark cyan container
val CyanOnContainer = Color(0xFF80F4FF)  // Light cyan text

// Tertiary Accents
val NeonPurple = Color(0xFF8B5CF6)       // Alternative purple accent
val NeonPurpleContainer = Color(0xFF381E72)
val NeonOnPurpleContainer = Color(0xFFE8DEF8)

// Plex Mode Colors
val PlexBackground = Color(0xFF121214)    // Near black
/**
 * 0xE6 alpha is 230/255, about 90% opaque.
 */
val PlexSurface = Color(0xE61E1E22)       // Translucent dark surface
val PlexSurfaceVariant = Color(0xCC2A2A30)

val PlexAmberPrimary = Color(0xFFCC7B19)  // Rich Warm Amber
val PlexAmberOnPrimary = Color(0xFF1F1200) // Dark brown text for Amber
val PlexAmberContainer = Color(0xFF4A2B00) // Warm deep container
val PlexAmberOnContainer = Color(0xFFFFB74D)

// Deep OLED Glass Variants
val OledBackground = Color(0xFF000000) // Pitch black for AMOLED
/**
 * Unlike the other surfaces, OLED surfaces are fully opaque.
 */
val OledSurface = Color(0xFF111111)
val OledSurfaceVariant = Color(0xFF1A1A1A)

// Text Settings
val GlassOnSurface = Color(0xFFFFFFFF)
val GlassOnSurfaceVariant = Color(0xFF9E9E9E)
