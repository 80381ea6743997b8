/*
 * Closes the open sheet first, then starts the zap flow for pk.
 */
package com.talrerio.app.ui

internal class AuthorSheetZap(
    private val pk: String
) : () -> Unit {
    override operator fun invoke() { Nav.closeSheet(); Acts.doZapOpen("", pk) }
}
