/*
 * Opens a shared app card by reusing a matching installed mini app, or else builds a
 * channel-sourced one from the card. Failures are shown on the main thread.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.AppCard
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Webxdc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareCardToChat(card: AppCard) {
    try {
        // A catalog error just means no installed match.
        val installed = try { Webxdc.catalog() } catch (e: Exception) { emptyList() }
        // The card's file takes priority, and url is used only when file is empty.
        val ref = card.file.ifEmpty { card.url }
        val app = installed.firstOrNull { it.url == ref || it.file == ref || (card.url.isNotEmpty() && it.url == card.url) }
            ?: MiniApp(id = ref, source = "channel", title = card.title.ifEmpty { "Shared app" }, desc = card.note, url = card.url, file = card.file)
        withContext(Dispatchers.Main) { openMiniApp(app) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showLaunchFailure(e) }
    }
}
