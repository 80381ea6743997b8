package com.talrerio.app.ui

internal class GroupAboutChange(
    private val aboutDelegate: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores the text untrimmed; trimming happens when the group is saved.
     */
    override fun invoke(text: String) { aboutDelegate.value = text }
}
