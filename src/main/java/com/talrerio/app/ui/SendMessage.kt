package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.ChatMsg

internal fun SendMessage(m: ChatMsg, msgs: MutableState<List<ChatMsg>>) {
    // Skip if a message with the same author, text and timestamp is already listed
    if (msgs.value.any { it.pubkey == m.pubkey && it.text == m.text && it.t == m.t }) return
    // Assigns a new list instead of changing the old one, so the state sees the update.
    msgs.value = msgs.value + m
}
