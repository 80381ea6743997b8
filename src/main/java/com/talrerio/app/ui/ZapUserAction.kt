/*
 * Calls Acts.doZapOpen with an empty string in the event-id position, plus the held key.
 */
package com.talrerio.app.ui

internal class ZapUserAction(private val me: String): () -> Unit {
    override fun invoke() = Acts.doZapOpen("", me)
}
