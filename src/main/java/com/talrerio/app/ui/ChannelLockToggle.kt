package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Toggle whether the new channel is locked. */
internal class ChannelLockToggle(
    private val lockedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Read at creation time to decide whether a group key is minted.
        lockedState.value = !lockedState.value
    }
}
