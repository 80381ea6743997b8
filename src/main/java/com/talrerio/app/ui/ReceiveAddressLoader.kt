/*
 * Suspending loader that fetches the address object from Xmr and copies its address field into
 * addr.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Xmr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReceiveAddressLoader(val addr: MutableState<String>) {
  suspend fun load() {
    // Lookup failures leave the address field unchanged.
    val r = try {
      Xmr.address()
    } catch (_: Exception) {
      return
    }
    try {
      val a = r.optString("address", "")
      // State is written on Main; a missing field sets an empty string.
      withContext(Dispatchers.Main) {
        addr.value = a
      }
    } catch (_: Exception) {
    }
  }
}
