/*
 * Copies a payment URI built from addr and the amount converted to piconero.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Units
import com.talrerio.app.core.Xmr

internal class ReceiveCopyUriAction(val amt: MutableState<String>, val addr: MutableState<String>): () -> Unit {
  override fun invoke() {
    // A blank amount passes null; a parse failure shows a toast and copies nothing.
    val pico = if (amt.value.isBlank()) null else try {
      Units.parseXmrToPiconero(amt.value)
    } catch (e: Exception) {
      Nav.toast(e.message ?: "Enter a valid amount")
      return
    }
    Acts.copyText(Xmr.paymentUri(addr.value, pico), "Payment URI copied")
  }
}
