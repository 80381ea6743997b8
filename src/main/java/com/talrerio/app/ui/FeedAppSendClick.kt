/*
 * Sends the selected mini app to a channel of a group when clicked. It reads the app, group and
 * channel from Compose state and checks them in that order, showing a toast and stopping at the
 * first one missing. It then marks busy and does the send on the IO dispatcher.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Webxdc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FeedAppSendClick(
    private val apps: List<MiniApp>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val appSel: androidx.compose.runtime.MutableState<String>,
    private val gid: androidx.compose.runtime.MutableState<String>,
    private val ch: androidx.compose.runtime.MutableState<String>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val app = apps.firstOrNull { it.id == appSel.value }
        val group = groupOf(gid.value)
        if (app == null) {
            Nav.toast("Pick an app")
            return
        }
        // A demo group is refused the same way as no group at all.
        if (group == null || group.demo) {
            Nav.toast("Pick a real group")
            return
        }
        if (ch.value.isEmpty()) {
            Nav.toast("Pick a channel")
            return
        }
        busy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                val res = Webxdc.feedAppToChannel(app, group, ch.value)
                // Only the second part of the result is passed on, and busy goes with it, because
                // this handler never resets busy itself.
                withContext(Dispatchers.Main) { FeedSuccess(res.second, busy, ch).invoke() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { FeedFailure(e, busy).invoke() }
            }
        }
    }
}
