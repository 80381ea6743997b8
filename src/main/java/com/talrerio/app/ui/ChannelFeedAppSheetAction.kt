/*
 * Singleton no-argument callback that asks Nav to open a Sheet keyed "feedApp".
 */
package com.talrerio.app.ui

internal object ChannelFeedAppSheetAction : () -> Unit {

    override fun invoke() {
        Nav.openSheet(Sheet("feedApp"))
    }
}
