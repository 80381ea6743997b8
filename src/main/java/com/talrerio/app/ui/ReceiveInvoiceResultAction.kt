package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ReceiveInvoiceResultAction(
  val r: JSONObject,
  val busyDelegate: MutableState<Boolean>,
  val outDelegate: MutableState<String>,
) {
  suspend fun run() {
    // Busy clears first, and a reply without an invoice sets the output empty.
    busyDelegate.value = false
    val inv = r.optString("invoice", "")
    outDelegate.value = inv
  }
}
