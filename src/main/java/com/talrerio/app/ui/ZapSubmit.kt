/*
 * Checks the entered zap amount, then runs doZap on the IO dispatcher while the busy flag is set.
 * It hands the result, or a failure toast, back on the main thread, and clears busy on both paths.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ZapSubmit(
    private val scope: CoroutineScope,
    private val amountState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val pk: String,
    private val eid: String,
    private val commentState: MutableState<String>,
    private val doneState: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        // Blank or non-numeric text becomes 0, for example "" gives 0, so it is refused below.
        val amt = amountState.value.toIntOrNull() ?: 0
        if (amt <= 0) {
            Nav.toast("Enter an amount")
            return
        }
        busyState.value = true
        scope.launch(Dispatchers.IO) {
            try {
                val result = doZap(pk, eid, amt, commentState.value.trim())
                // The amount is stored only after doZap returns without throwing.
                S.zapAmt = amt
                S.save()
                // Switches back to Main before touching the UI states and Nav.
                withContext(Dispatchers.Main) {
                    busyState.value = false
                    doneState.value = result
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    busyState.value = false
                    Nav.toast("Zap failed: ${e.message}")
                }
            }
        }
    }
}
