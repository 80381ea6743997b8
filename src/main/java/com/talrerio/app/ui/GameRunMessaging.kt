/*
 * Sends text to a group channel and shows a toast on the main thread when sending throws.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Group
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendGameRunMessage(grp: Group, ch: String, text: String) {
    try {
        // The message is sent as encrypted only when the key stored for this channel is non-empty.
        val encrypted = Repo.getGroupKey(Repo.groupChannelId(grp, ch)).isNotEmpty()
        Repo.sendGroupMessage(grp, ch, text, encrypted)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Nav.toast("Post failed: ${e.message}") }
    }
}
