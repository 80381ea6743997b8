/*
 * Checks the typed sat amount, then sets the shared busy flag and asks Nwc for an invoice on the
 * IO dispatcher. ReceiveInvoiceResultAction then runs on the main thread with the result, busy and
 * out. Exceptions clear busy and show the error message.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.Units
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReceiveSheetSend(private val scope: CoroutineScope, private val amt: MutableState<String>, private val busy: MutableState<Boolean>, private val memo: MutableState<String>, private val out: MutableState<String>) : () -> Unit {
        override fun invoke() {
            // Decimals, blanks and words give null, while "-5" parses to -5 and is handled by the
            // next check.
            val sats = amt.value.trim().toLongOrNull()
            if (sats == null) { Nav.toast("Enter a whole number of sats"); return }
            // Zero gets the enter-an-amount toast, and a leading minus gets the must-be-positive
            // toast.
            if (sats <= 0) { Nav.toast(if (amt.value.trim().startsWith("-")) "Amount must be positive" else "Enter an amount"); return }
            busy.value = true
            scope.launch(Dispatchers.IO) {
                try {
                    // amount is passed in millisats
                    val r = Nwc.makeInvoice(sats * Units.MSATS_PER_SAT, memo.value.ifEmpty { "XM Arcade" })
                    withContext(Dispatchers.Main) {
                        ReceiveInvoiceResultAction(r, busy, out).run()
                    }
                    // The no-invoice toast runs only when out is still empty after the result
                    // step, and this check reads out from the IO thread.
                    if (out.value.isEmpty()) withContext(Dispatchers.Main) { ReceiveNoInvoiceToast().run() }
                } catch (e: Exception) {
                    // Clearing busy here keeps the sheet usable after a failed request.
                    withContext(Dispatchers.Main) { busy.value = false; Nav.toast("Invoice failed: ${e.message}") }
                }
            }
        }
    }
