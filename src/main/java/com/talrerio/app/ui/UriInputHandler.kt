package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Stores the typed NWC URI, trimmed. */
internal class UriInputHandler(private val uri: MutableState<String>) : (String) -> Unit {
  /**
   * Typed text is trimmed here; pasted text skips this handler.
   */
  override fun invoke(it: String) { uri.value = it.trim() }
}
