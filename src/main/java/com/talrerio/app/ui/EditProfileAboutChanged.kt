/*
 * Text-field change handler that writes the new about text into the Compose state unchanged.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class EditProfileAboutChanged(private val aboutState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        aboutState.value = it
    }
}
