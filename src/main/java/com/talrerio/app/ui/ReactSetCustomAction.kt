/*
 * Stores each edit into the custom state that ReactSendCustomAction later trims and sends.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReactSetCustomAction(val custom: MutableState<String>): (String) -> Unit {
  override fun invoke(value: String) {
    custom.value = value
  }
}
