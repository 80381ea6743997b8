/*
 * Callback that hands a newly built "xmr" Sheet, with no arguments, to Nav.openSheet.
 */
package com.talrerio.app.ui

internal val OpenXmrSheet: (() -> Unit) = { Nav.openSheet(Sheet("xmr")) }
