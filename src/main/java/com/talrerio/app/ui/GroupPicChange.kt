/*
 * Stores the edited picture text into Compose state, trimmed at both ends on every change.
 */
package com.talrerio.app.ui

internal class GroupPicChange(
    private val pic: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) { pic.value = text.trim() }
}
