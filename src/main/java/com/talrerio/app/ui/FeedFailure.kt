/*
 * Clears the feed busy flag and toasts the exception's message after a failed feed.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

class FeedFailure(private val e: Exception, private val busy: MutableState<Boolean>,) {
    fun invoke() {
        setFeedBusy(busy, false)
        Nav.toast("Feed failed: " + e.message)
    }
}
