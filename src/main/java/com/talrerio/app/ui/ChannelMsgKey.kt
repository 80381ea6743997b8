/*
 * Builds a list key from the author pubkey, timestamp and text hash, joined by "|". Messages that
 * match in all three share a key.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.ChatMsg

internal object ChannelMsgKey : (ChatMsg) -> String {

    override fun invoke(it: ChatMsg): String = it.pubkey + "|" + it.t + "|" + it.text.hashCode()
}
