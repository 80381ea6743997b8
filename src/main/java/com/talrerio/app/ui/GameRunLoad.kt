/*
 * Mounts a mini app and writes either the returned URL or an error message to state on the main
 * dispatcher. Only one of the two states gets set.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Webxdc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runGameMount(app: MiniApp, urlState: MutableState<String?>, errState: MutableState<String?>) {
    try {
        val url = Webxdc.mount(app)
        withContext(Dispatchers.Main) { urlState.value = url }
    } catch (e: Exception) {
        // Falls back to "Mount failed" when the exception has no message.
        withContext(Dispatchers.Main) { errState.value = e.message ?: "Mount failed" }
    }
}
