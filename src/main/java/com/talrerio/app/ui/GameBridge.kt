package com.talrerio.app.ui

import android.webkit.JavascriptInterface
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Webxdc
import com.talrerio.app.core.WebxdcConsent
import kotlinx.coroutines.Dispatchers

/** The JS ↔ app bridge for a miniapp. Exposes a generic `post`. */
class GameBridge(private val app: MiniApp) {
    /**
     * WebView calls this on a background thread, not the main thread.
     */
    @JavascriptInterface
    fun post(kind: String, data: String) {
        if (kind == "webxdc-chat") {
            // Apps denied earlier are dropped silently, with no new prompt.
            if (WebxdcConsent.denied(app.id)) return
            // Without a current group, the post is dropped.
            val g = LiveCtx.group ?: return
            // Only ask for consent when signed in; the pubkey falls back to "".
            val me = if (Signer.isSignedIn()) Signer.pubkey ?: "" else return
            WebxdcConsent.ask(app.id, app.title, data, me, g.id, LiveCtx.channel)
            return
        }
        // Any other kind: push the data as a webxdc update for this app; failures are ignored.
        AppScope.launch(Dispatchers.IO) {
            try {
                Webxdc.pushUpdate(app.id, data)
            } catch (e: Exception) {
            }
        }
    }
}
