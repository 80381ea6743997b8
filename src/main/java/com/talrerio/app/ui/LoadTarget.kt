/*
 * Fetches the event a reply refers to by its id and hands it to UI state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.NostrEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadTarget(replyTo: ReplyTo, targetState: MutableState<NostrEvent?>) {
    val event = Acts.fetchTarget(replyTo.id)
    // The state is only written on the main thread, after the fetch returns.
    withContext(Dispatchers.Main) {
        targetState.value = event
    }
}
