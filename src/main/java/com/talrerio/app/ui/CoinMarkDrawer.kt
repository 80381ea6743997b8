package com.talrerio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object CoinMarkDrawer : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {
        // Opaque ARGB; default radius is half the shorter side, centred.
        p1.drawCircle(Color(0xFFEFB850))
    }
}
