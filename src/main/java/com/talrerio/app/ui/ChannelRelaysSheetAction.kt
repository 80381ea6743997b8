/*
 * Singleton no-argument callback that asks Nav to open a Sheet keyed "relays".
 */
package com.talrerio.app.ui

internal object ChannelRelaysSheetAction : () -> Unit {

    override fun invoke() {
        Nav.openSheet(Sheet("relays"))
    }
}
