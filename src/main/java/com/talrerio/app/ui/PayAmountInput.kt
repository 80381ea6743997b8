package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Amount field — keeps digits, '.' and '-' only, capped at 15 chars. */
internal class PayAmountInput(private val amt: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) {
          // Filtering runs before the cap: "a1,234" becomes "1234".
          val clean = it.filter { c -> c.isDigit() || c == '.' || c == '-' }
          amt.value = clean.take(15)
        }
}
