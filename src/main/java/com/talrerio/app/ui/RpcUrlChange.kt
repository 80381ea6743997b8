/*
 * Copies URL input into state with surrounding whitespace trimmed.
 */
package com.talrerio.app.ui

internal class RpcUrlChange(
    private val url: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { url.value = it.trim() }
}
