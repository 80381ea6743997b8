/*
 * Callback that passes the held event's id and pubkey to Acts.doXapOpen.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.NostrEvent

internal class XapNoteAction(private val e: NostrEvent): () -> Unit {
    override fun invoke() = Acts.doXapOpen(e.id, e.pubkey)
}
