/*
 * Keeps digits and minus signs only, capped at 13 characters: "-1a2" becomes "-12".
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReceiveAmountIntFilter(val amt: MutableState<String>): (String) -> Unit {
  override fun invoke(value: String) {
    amt.value = value.filter { it.isDigit() || it == '-' }.take(13)
  }
}
