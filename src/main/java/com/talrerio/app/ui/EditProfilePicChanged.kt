/*
 * Stores the picture field's text in the Compose state with leading and trailing whitespace
 * removed by trim.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class EditProfilePicChanged(private val picState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        picState.value = it.trim()
    }
}
