/*
 * Stores the result of Repo.newGroupKey under the id that Repo.groupChannelId builds from the
 * group and channel, then shows a toast and closes the sheet.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Group
import com.talrerio.app.core.Repo

internal class ChanKeyLockChannel(private val g: Group, private val ch: String) : () -> Unit {
    override fun invoke() {
        Repo.setGroupKey(Repo.groupChannelId(g, ch), Repo.newGroupKey())
        Nav.toast("Channel locked — share the key from the Key panel")
        Nav.closeSheet()
    }
}
