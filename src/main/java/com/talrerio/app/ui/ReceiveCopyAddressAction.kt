/*
 * Passes the current address and an "Address copied" message to Acts.copyText when invoked.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReceiveCopyAddressAction(val addr: MutableState<String>): () -> Unit {
  override fun invoke() {
    Acts.copyText(addr.value, "Address copied")
  }
}
