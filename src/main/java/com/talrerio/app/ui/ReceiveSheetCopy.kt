/*
 * Hands the invoice text now held in the shared output state to Acts.copyText, along with an
 * "Invoice copied" message.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class ReceiveSheetCopy(private val out: MutableState<String>) : () -> Unit {
        override fun invoke() {
            Acts.copyText(out.value, "Invoice copied")
        }
    }
