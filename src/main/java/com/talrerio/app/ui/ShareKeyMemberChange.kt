/*
 * Text-change callback that stores the trimmed input in the shared member state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ShareKeyMemberChange(
    private val member: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        member.value = text.trim()
    }
}
