package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.Platform

/** Clipboard paste into the NWC URI field. */
internal class PasteNwcUri(private val uri: MutableState<String>) : () -> Unit {
  /**
   * An empty clipboard leaves the field unchanged; pasted text stays untrimmed.
   */
  override fun invoke() { val c = Platform.paste(); if (c.isNotEmpty()) { uri.value = c; Nav.toast("Pasted") } }
}
