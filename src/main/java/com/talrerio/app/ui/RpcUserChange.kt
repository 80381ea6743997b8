/*
 * Copies username input into state as typed, without trimming.
 */
package com.talrerio.app.ui

internal class RpcUserChange(
    private val user: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { user.value = it }
}
