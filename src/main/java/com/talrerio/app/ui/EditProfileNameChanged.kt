/*
 * Writes each edited name into the Compose state exactly as typed, without trimming.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class EditProfileNameChanged(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
