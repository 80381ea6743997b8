/*
 * Callback that passes the held event's id to Acts.doRepost.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.NostrEvent

internal class RepostAction(private val e: NostrEvent): () -> Unit {
    override fun invoke() = Acts.doRepost(e.id)
}
