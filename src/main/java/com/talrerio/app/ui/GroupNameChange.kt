/*
 * Text field callback that writes each edited name straight into Compose state.
 */
package com.talrerio.app.ui

internal class GroupNameChange(
    private val name: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) { name.value = text }
}
