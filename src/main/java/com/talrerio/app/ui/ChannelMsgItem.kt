/*
 * Index-based item renderer that casts items[i] to ChatMsg and draws it with MsgBubble for the
 * stored group and channel. A non-ChatMsg entry throws ClassCastException.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Group

class ChannelMsgItem(
    private val items: List<*>,
    private val g: Group,
    private val channel: String,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        MsgBubble(items[i] as ChatMsg, g, channel)
    }
}
