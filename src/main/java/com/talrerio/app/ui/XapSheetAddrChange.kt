/*
 * Stores each edited address into the shared state with surrounding whitespace trimmed.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class XapSheetAddrChange(
    private val addr: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        addr.value = it.trim()
    }
}
