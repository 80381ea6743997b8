package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the typed text untrimmed; trimming happens only when the reaction is sent.
 */
internal class ReactSetCustomAction(val customDelegate: MutableState<String>): (String) -> Unit {
  override fun invoke(value: String) {
    customDelegate.value = value
  }
}
