/*
 * Copies the npub encoding of the held key as text, and any exception thrown while doing so is
 * swallowed.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Nip19

internal class CopyNpubAction(private val me: String): () -> Unit {
    override fun invoke() { try { Acts.copyText(Nip19.npubEncode(me), "npub copied") } catch (_: Exception) {} }
}
