/*
 * Callback that opens the "pay" Sheet through Nav.openSheet, with "kind" set to "xmr".
 */
package com.talrerio.app.ui

internal val PayXmrSheet: (() -> Unit) = { Nav.openSheet(Sheet("pay", mapOf("kind" to "xmr"))) }
