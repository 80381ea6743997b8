/*
 * Closes the open sheet first, then starts the xap flow for pk.
 */
package com.talrerio.app.ui

internal class AuthorSheetXap(
    private val pk: String
) : () -> Unit {
    override operator fun invoke() { Nav.closeSheet(); Acts.doXapOpen("", pk) }
}
