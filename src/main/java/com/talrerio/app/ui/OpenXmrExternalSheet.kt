/*
 * Callback that hands a newly built "xmrExternal" Sheet, with no arguments, to Nav.openSheet.
 */
package com.talrerio.app.ui

internal val OpenXmrExternalSheet: (() -> Unit) = { Nav.openSheet(Sheet("xmrExternal")) }
