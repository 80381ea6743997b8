/*
 * Removes a group, clears the saved current group if it was this one, then closes the sheet.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Repo

internal class GroupRemoveClick(
    private val gid: String,
) : () -> Unit {
    override fun invoke() {
        Repo.removeGroup(gid)
        if (S.groupId == gid) { S.groupId = ""; S.save() }
        Nav.closeSheet()
        Nav.toast("Removed")
    }
}
