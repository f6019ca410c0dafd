package com.ixviria.app.ui

import androidx.compose.ui.graphics.Color

// Brand palette.
object Brand {
    val Green = Color(0xFF12936A)
    val GreenDark = Color(0xFF0A6F4E)
    val GreenLight = Color(0xFF25B98A)
    val Soft = Color(0xFFE2F3EB)
    val Ink = Color(0xFF13201A)
    val Muted = Color(0xFF66786F)
    val Background = Color(0xFFF3F8F5)
    val Gold = Color(0xFFFFC94A)
    /**
     * Bad and Out are separate error tones, red and orange, not interchangeable.
     */
    val Bad = Color(0xFFC62828)
    val Out = Color(0xFFC2410C)
}
