/*
 * Copies password input into state as typed, keeping surrounding spaces.
 */
package com.talrerio.app.ui

internal class RpcPassChange(
    private val pass: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { pass.value = it }
}
