/*
 * Input handler that stores the edited invoice text, trimmed of surrounding whitespace, in the
 * shared invoice state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class PaySheetInvoiceChanged(
    private val inv: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        inv.value = it.trim()
    }
}
