/*
 * Tears down a game's web view when the effect leaves: it destroys the view and clears its state,
 * deletes web storage for the URL's origin, closes the mount and resets consent. The view, storage
 * and mount steps each catch their own exceptions, so a failure in one still lets the later steps
 * run.
 */
package com.talrerio.app.ui

import android.webkit.WebStorage
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Webxdc
import com.talrerio.app.core.WebxdcConsent

class GameRunDisposable(
    private val webState: MutableState<WebView?>,
    private val urlState: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            webState.value?.apply { stopLoading(); clearHistory(); removeJavascriptInterface("androidPost"); clearCache(true); clearFormData(); destroy() }
        } catch (e: Exception) {}
        // Cleared after destroy so nothing keeps using the destroyed view.
        webState.value = null
        try {
            // The part before "/t/" is the origin whose web storage gets cleared
            urlState.value?.substringBefore("/t/")?.let { origin -> if (origin.startsWith("http")) WebStorage.getInstance().deleteOrigin(origin) }
        } catch (e: Exception) {}
        // Passes the full URL, not just the origin, to closeMount.
        try { urlState.value?.let { Webxdc.closeMount(it) } } catch (e: Exception) {}
        WebxdcConsent.reset()
    }
}
