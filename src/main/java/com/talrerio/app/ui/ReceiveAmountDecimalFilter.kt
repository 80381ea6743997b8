/*
 * Keeps only digits, dots and minus signs, capped at 16 characters, so "1.5x" becomes "1.5".
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReceiveAmountDecimalFilter(val amt: MutableState<String>): (String) -> Unit {
  override fun invoke(value: String) {
    amt.value = value.filter { it.isDigit() || it == '.' || it == '-' }.take(16)
  }
}
