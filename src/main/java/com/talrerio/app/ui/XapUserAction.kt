/*
 * Calls Acts.doXapOpen with an empty string in the event-id position, plus the held key.
 */
package com.talrerio.app.ui

internal class XapUserAction(private val me: String): () -> Unit {
    override fun invoke() = Acts.doXapOpen("", me)
}
