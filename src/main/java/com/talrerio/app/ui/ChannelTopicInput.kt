/*
 * Holds the channel topic exactly as typed; ChannelCreate trims it only when saving.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Channel topic field. */
internal class ChannelTopicInput(
    private val topicState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        topicState.value = input
    }
}
