/*
 * Callback that hands the held event's pubkey to Acts.openAuthor.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.NostrEvent

internal class OpenAuthorAction(private val e: NostrEvent): () -> Unit {
    override fun invoke() = Acts.openAuthor(e.pubkey)
}
