package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Group

/** Success: open the new group and jump to its #general. */
internal suspend fun onGroupCreated(group: Group, busyState: MutableState<Boolean>) {
    // Busy is cleared before the other steps, so a later failure leaves it reset.
    busyState.value = false
    S.setGroupId(group.id)
    S.setChannel("general")
    S.save()
    Nav.closeSheet()
    Nav.toast("Group created")
}
