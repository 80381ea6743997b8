/*
 * Confines a game WebView to URLs that isLocalMount accepts relative to the mount URL, which is
 * read from urlState on every request. Navigation and resource loads both go through this check,
 * and the deprecated string overload repeats it for WebViews that call only that variant.
 */
package com.talrerio.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

// Lets the game load only URLs under its local mount; everything else is blocked.
internal class GameRunWebViewClient(
    private val urlState: MutableState<String>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A missing URL is refused, since returning true cancels the navigation; the interceptors
        // below return null to let a load go ahead.
        val url = request?.url?.toString() ?: return true
        return !isLocalMount(url, urlState.value)
    }
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString() ?: return blockedResponse()
        return if (isLocalMount(url, urlState.value)) null else blockedResponse()
    }
    @Suppress("DEPRECATION") override fun shouldInterceptRequest(view: WebView?, reqUrl: String?): WebResourceResponse? {
        val url = reqUrl ?: return blockedResponse()
        return if (isLocalMount(url, urlState.value)) null else blockedResponse()
    }
}
