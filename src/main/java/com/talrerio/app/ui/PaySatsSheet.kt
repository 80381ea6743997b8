/*
 * Callback that opens the "pay" Sheet through Nav.openSheet, with "kind" set to "sats".
 */
package com.talrerio.app.ui

internal val PaySatsSheet: (() -> Unit) = { Nav.openSheet(Sheet("pay", mapOf("kind" to "sats"))) }
