/*
 * Callback for a file picker that stores the chosen file's name and bytes into two Compose states.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

class PickFileCallback(
    private val fileNameState: MutableState<String>,
    private val fileBytesState: MutableState<ByteArray?>,
) : (String, ByteArray) -> Unit {
    override fun invoke(name: String, bytes: ByteArray) {
        fileNameState.value = name
        fileBytesState.value = bytes
    }
}
