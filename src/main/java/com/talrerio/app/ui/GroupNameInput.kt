/*
 * Copies each edit of the group name into shared state unchanged, unlike ChannelIdFilter.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Group-name field. */
internal class GroupNameInput(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        nameState.value = input
    }
}
