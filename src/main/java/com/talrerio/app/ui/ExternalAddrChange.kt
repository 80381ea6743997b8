/*
 * Stores text-field input into the address state, trimming surrounding whitespace.
 */
package com.talrerio.app.ui

internal class ExternalAddrChange(
    private val addr: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { addr.value = it.trim() }
}
