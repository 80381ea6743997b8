/*
 * Callback for incoming channel events. Each event is handled on an IO coroutine, which fetches
 * the author's profile and converts the event to a chat message. It then switches to the main
 * thread to append the message to the shared message state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Group
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChannelEventHandler(
    private val group: Group,
    private val channel: String,
    private val msgs: MutableState<List<ChatMsg>>,
    private val fullyLocked: MutableState<Boolean>,
) : (NostrEvent) -> Unit {
    override fun invoke(e: NostrEvent) {
        AppScope.launch(Dispatchers.IO) {
            // A failed profile fetch is ignored, so the message is still shown.
            try { Repo.fetchProfiles(listOf(e.pubkey)) } catch (_: Exception) {}
            // Events that fail to convert are dropped without notice.
            val msg = try { e.toChatMsg(group, channel) } catch (_: Exception) { return@launch }
            withContext(Dispatchers.Main) {
                val current = msgs.value
                // Duplicates match on author, text and time rather than event identity; the check
                // runs on Main, so it cannot race another append.
                val dup = current.any { it.pubkey == msg.pubkey && it.text == msg.text && it.t == msg.t }
                if (!dup) {
                    msgs.value = msgs.value + msg
                    // Any readable message clears the flag; nothing here sets it back to true.
                    if (!msg.encrypted || !msg.text.startsWith("🔒")) fullyLocked.value = false
                }
            }
        }
    }
}
