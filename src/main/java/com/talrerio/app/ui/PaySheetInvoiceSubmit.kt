package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Bolt11
import com.talrerio.app.core.Hex
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.Sha
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PaySheetInvoiceSubmit(
    private val scope: CoroutineScope,
    private val inv: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val settlementVerified: MutableState<Boolean>,
    private val done: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // An empty invoice only shows a toast. busy stays false and nothing launches.
        if (inv.value.isEmpty()) {
            Nav.toast("Paste an invoice first")
            return
        }
        busy.value = true
        // Captured before launch, so the invoice paid is the one parsed.
        val text = inv.value
        scope.launch(Dispatchers.IO) {
            // Decode the bolt11 first, for its payment hash — the only thing
            // that ties whatever preimage the wallet hands back to this
            // invoice (see below).
            try {
                val invoice = Bolt11.parse(text)
                val r = Nwc.payInvoice(text)
                val preimage = r.optString("preimage", "")
                // A valid preimage is exactly 64 hex chars (32 bytes). Its SHA-256 must equal the
                // invoice's payment hash, compared ignoring case.
                val verified = preimage.isNotEmpty() && Regex("^[0-9a-fA-F]{64}$").matches(preimage) &&
                    Hex.encode(Sha.sha256(Hex.decode(preimage.lowercase()))).equals(invoice.paymentHash, true)
                // Every UI state change happens on Main, with busy cleared in the same block.
                withContext(Dispatchers.Main) {
                    busy.value = false
                    settlementVerified.value = verified
                    done.value =
                        if (verified) {
                            preimage
                        } else {
                            if (preimage.isEmpty()) {
                                // No preimage at all isn't proof the payment
                                // settled.
                                "The wallet reported success but returned no preimage, so this is not proof of settlement. Check the wallet's own history."
                            } else {
                                // A present but unverifiable preimage is not
                                // proof of paying *this* invoice — report the
                                // mismatch instead of showing it as confirmed.
                                "The wallet returned a preimage that does not match this invoice's payment hash. Check the wallet's own history."
                            }
                        }
                }
            } catch (e: Exception) {
                // Any exception, including a bolt11 parse failure, lands here. settlementVerified
                // and done keep their earlier values.
                withContext(Dispatchers.Main) {
                    busy.value = false
                    Nav.toast("Pay failed: " + e.message)
                }
            }
        }
    }
}
