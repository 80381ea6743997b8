/*
 * Callback that opens the "receive" Sheet through Nav.openSheet, with "kind" set to "sats".
 */
package com.talrerio.app.ui

internal val ReceiveSatsSheet: (() -> Unit) = { Nav.openSheet(Sheet("receive", mapOf("kind" to "sats"))) }
