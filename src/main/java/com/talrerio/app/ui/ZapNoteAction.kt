/*
 * Callback that passes the held event's id and pubkey to Acts.doZapOpen.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.NostrEvent

internal class ZapNoteAction(private val e: NostrEvent): () -> Unit {
    override fun invoke() = Acts.doZapOpen(e.id, e.pubkey)
}
