/*
 * Clears busy and stores the response's invoice field in out, empty when missing.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ReceiveInvoiceResultAction(
  val r: JSONObject,
  val busy: MutableState<Boolean>,
  val out: MutableState<String>,
) {
  suspend fun run() {
    busy.value = false
    out.value = r.optString("invoice", "")
  }
}
