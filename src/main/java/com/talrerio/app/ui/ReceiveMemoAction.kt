/*
 * Change handler that writes each edited value into the memo state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReceiveMemoAction(val memo: MutableState<String>): (String) -> Unit {
  override fun invoke(value: String) {
    memo.value = value
  }
}
