/*
 * Click handler that records the picked group by writing only its id into the gid state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Group

/** Select the target group. */
class FeedGroupPick(private val group: Group, private val gid: MutableState<String>) : () -> Unit {
    override fun invoke() = setFeedGroup(gid, group.id)
}
