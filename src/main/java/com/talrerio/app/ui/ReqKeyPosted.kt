/*
 * Clears the shared busy flag, closes the sheet and shows a "Request posted" toast, in that order.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReqKeyPosted(private val busy: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            busy.value = false; Nav.closeSheet(); Nav.toast("Request posted")
        }
    }
