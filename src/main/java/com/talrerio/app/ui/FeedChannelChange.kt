package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Edit the target channel, trimmed and lowercased. */
class FeedChannelChange(private val ch: MutableState<String>) : (String) -> Unit {
    /**
     * Normalized on each edit, so " MyChan " is stored as "mychan".
     */
    override fun invoke(it: String) = setFeedChannel(ch, it.trim().lowercase())
}
