/*
 * Fixed colour constants shared by the theme and screens, each given as a packed 0xAARRGGBB value
 * for Compose Color.
 */
package com.ixviria.app.ui

import androidx.compose.ui.graphics.Color

// Brand palette.
object Brand {
    val green = Color(0xFF12936A)
    val greenDark = Color(0xFF0A6F4E)
    val greenLight = Color(0xFF25B98A)
    val soft = Color(0xFFE2F3EB)
    val ink = Color(0xFF13201A)
    val muted = Color(0xFF66786F)
    val background = Color(0xFFF3F8F5)
    val gold = Color(0xFFFFC94A)
    val bad = Color(0xFFC62828)
    val out = Color(0xFFC2410C)
}
