/*
 * Callback that hands a newly built "nwc" Sheet to Nav.openSheet on each call.
 */
package com.talrerio.app.ui

internal val OpenNwcSheet: (() -> Unit) = { Nav.openSheet(Sheet("nwc")) }
