/*
 * Loads up to 100 past channel messages, prefetches their authors' profiles and publishes the
 * parsed list on the main thread. It also sets the locked flag and ends loading. Any failure still
 * ends loading and shows a toast.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Group
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChannelHistory(
    group: Group,
    channel: String,
    msgs: MutableState<List<ChatMsg>>,
    fullyLocked: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    try {
        val events = Repo.fetchChannelMessages(group, channel, 100)
        // Only the first 50 distinct authors are prefetched; profile errors do not abort the load.
        try { Repo.fetchProfiles(events.map { it.pubkey }.distinct().take(50)) } catch (_: Exception){}
        // One event failing to convert throws to the outer catch, so the whole history is
        // discarded.
        val parsed = events.map { it.toChatMsg(group, channel) }
        withContext(Dispatchers.Main) {
            msgs.value = parsed
            // Locked when every message is encrypted and could not be decrypted
            fullyLocked.value = parsed.isNotEmpty() && parsed.all { it.encrypted && it.text.startsWith("🔒") }
            loading.value = false
        }
    } catch (e: Exception) {
        // Loading is cleared on failure too, so the spinner cannot hang.
        withContext(Dispatchers.Main) { loading.value = false; Nav.toast("History failed: ${e.message}") }
    }
}
