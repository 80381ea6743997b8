/*
 * Callback that opens the "receive" Sheet through Nav.openSheet, with "kind" set to "xmr".
 */
package com.talrerio.app.ui

internal val ReceiveXmrSheet: (() -> Unit) = { Nav.openSheet(Sheet("receive", mapOf("kind" to "xmr"))) }
