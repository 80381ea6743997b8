/*
 * Filters amount edits down to digits, dots and minus signs, capped at 15 characters.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class XapSheetAmtChange(
    private val amt: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        amt.value = it.filter { c -> c.isDigit() || c == '.' || c == '-' }.take(15)
    }
}
