/*
 * Callback that clears the shared replying state by setting it to null, whichever short it held.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ShortReplyClear(
    private val replying: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        replying.value = null
    }

}
