/*
 * Sends the custom field's latest value, trimmed, as a reaction for eid.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReactSendCustomAction(val eid: String, val custom: MutableState<String>): () -> Unit {
  override fun invoke() {
    Acts.doReactSend(eid, custom.value.trim())
  }
}
