/*
 * Fills a fixed-colour circle centred in the draw area, radius half its shorter side.
 */
package com.talrerio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object CoinMarkDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawCircle(Color(0xFFEFB850))
    }
}
