package com.talrerio.app.ui

import com.talrerio.app.core.EmojiRef

/**
 * For code "wave", sends ":wave:" plus er.url, so code must exclude colons.
 */
internal class ReactSendEmojiRefAction(val eid: String, val er: EmojiRef): () -> Unit {
  override fun invoke() {
    // Custom emoji are sent as their :shortcode: together with the image URL.
    Acts.doReactSend(eid, ":" + er.code + ":", er.url)
  }
}
