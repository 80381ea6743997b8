/*
 * Passes each edit of the Blossom text, untrimmed, to setBlossomText with the held state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class BlossomTextSetter(private val text: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) = setBlossomText(text, it)
}
