package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Webxdc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Click handler that checks app, then group, then channel, toasting only the first missing one
 * before feeding the app on IO.
 */
internal class FeedAppSendClick(
    private val apps: List<MiniApp>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val appSelDelegate: androidx.compose.runtime.MutableState<String>,
    private val gidDelegate: androidx.compose.runtime.MutableState<String>,
    private val chDelegate: androidx.compose.runtime.MutableState<String>,
    private val busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val app = apps.firstOrNull { it.id == appSelDelegate.value }
        val group = groupOf(gidDelegate.value)
        if (app == null) {
            Nav.toast("Pick an app")
            return
        }
        // Demo groups are refused just like unknown group ids.
        if (group == null || group.demo) {
            Nav.toast("Pick a real group")
            return
        }
        if (chDelegate.value.isEmpty()) {
            Nav.toast("Pick a channel")
            return
        }
        // Raised before launching; both outcome helpers receive the flag on the main thread.
        busyDelegate.value = true
        scope.launch(Dispatchers.IO) {
            try {
                val res = Webxdc.feedAppToChannel(app, group, chDelegate.value)
                withContext(Dispatchers.Main) { FeedSuccess(res.second, busyDelegate, chDelegate).invoke() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { FeedFailure(e, busyDelegate).invoke() }
            }
        }
    }
}
