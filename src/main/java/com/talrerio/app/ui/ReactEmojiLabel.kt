/*
 * Composable label: invoking it shows the emoji reference's code between colons in 10sp text.
 */
package com.talrerio.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.talrerio.app.core.EmojiRef

internal class ReactEmojiLabel(val er: EmojiRef) {
  @Composable operator fun invoke() {
    Text(
        ":" + er.code + ":",
        fontSize = 10.sp,
    )
  }
}
