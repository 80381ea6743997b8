package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.MiniApp

/** Select the Mini App to feed. */
class FeedAppPick(private val app: MiniApp, private val appSel: MutableState<String>) : () -> Unit {
    /**
     * Only the app id is kept in the selection state.
     */
    override fun invoke() = setFeedApp(appSel, app.id)
}
