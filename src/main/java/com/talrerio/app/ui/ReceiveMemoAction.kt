package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReceiveMemoAction(val memoDelegate: MutableState<String>): (String) -> Unit {
  override fun invoke(value: String) {
    // Stores the memo as typed, with no trimming or length cap.
    memoDelegate.value = value
  }
}
