/*
 * Callback that stores each edited comment text unchanged; ZapSubmit trims it when sending.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ZapCommentInput(
    private val commentState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        commentState.value = s
    }
}
