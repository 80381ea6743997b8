package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.ChanDef
import com.talrerio.app.core.Repo

/**
 * Create the channel: saves it locally, mints a group key for it if locked,
 * makes it the active channel and closes the sheet.
 */
internal class ChannelCreate(
    private val gid: String,
    private val idState: MutableState<String>,
    private val topicState: MutableState<String>,
    private val lockedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The id can end up empty because the filter drops every disallowed character.
        if (idState.value.isEmpty()) {
            Nav.toast("Give it an id")
            return
        }
        // An unknown group returns silently, with no toast, and the sheet stays open.
        val g = groupOf(gid) ?: return
        Repo.addLocalChannel(gid, ChanDef(idState.value, topicState.value.trim()))
        // The key is stored under the combined group-channel id, not the bare id.
        if (lockedState.value) Repo.setGroupKey(Repo.groupChannelId(g, idState.value), Repo.newGroupKey())
        S.setGroupId(gid)
        S.setChannel(idState.value)
        S.save()
        Nav.closeSheet()
        Nav.toast(if (lockedState.value) "Locked channel created" else "Channel created")
    }
}
