package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReactSendCustomAction(val eid: String, val customDelegate: MutableState<String>): () -> Unit {
  override fun invoke() {
    // Trims surrounding whitespace, so a blank field still sends an empty string.
    Acts.doReactSend(eid, customDelegate.value.trim())
  }
}
