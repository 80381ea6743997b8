package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Address field; stores the trimmed text. */
internal class PayAddressInput(private val addr: MutableState<String>) : (String) -> Unit {
  /**
   * Trimmed on every keystroke, so outer spaces never get stored.
   */
  override fun invoke(it: String) { addr.value = it.trim() }
}
