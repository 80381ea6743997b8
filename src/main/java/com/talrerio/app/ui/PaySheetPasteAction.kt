/*
 * Click action that replaces the invoice state with clipboard text from Platform.paste, stored
 * without trimming.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.Platform

internal class PaySheetPasteAction(
    private val inv: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val s = Platform.paste()
        // An empty paste leaves the current invoice untouched.
        if (s.isNotEmpty()) {
            inv.value = s
        }
    }
}
