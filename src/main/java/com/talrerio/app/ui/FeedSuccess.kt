/*
 * After feeding, clears busy and closes the sheet. It then toasts the channel read from ch when
 * res.ok is true, or the no-relay message otherwise.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.PublishRes

class FeedSuccess(private val res: PublishRes, private val busy: MutableState<Boolean>,
          private val ch: MutableState<String>,) {
    fun invoke() {
        setFeedBusy(busy, false)
        Nav.closeSheet()
        Nav.toast(if (res.ok) "Fed to #" + getFeedChannel(ch) else "No relay accepted it")
    }
}
