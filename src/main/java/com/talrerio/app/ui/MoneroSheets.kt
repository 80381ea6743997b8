/*
 * Draws the Monero wallet sheets: setting up the wallet RPC connection or an external wallet,
 * paying, receiving, and sending a xap to a profile. Each sheet keeps its inputs and progress
 * flags in remembered MutableState holders. It passes the holders themselves, not their values, to
 * action objects, so those objects can change what the sheet shows. The pay and xap sheets each
 * have three stages, picked by a when block: the input form, a confirm view for a prepared journal
 * entry, and a result view once a done value is set.
 */
package com.talrerio.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Units
import com.talrerio.app.core.Xmr
import com.talrerio.app.core.displayName

/** A prepared send awaiting approval: amount, fee, and the confirm / back buttons. */
@Composable
private fun XmrConfirm(e: Xmr.TxJournal.Entry, busy: Boolean, onConfirm: () -> Unit, onBack: () -> Unit) {
    // Only the first 12 characters of the address are shown, and an ellipsis is always added after
    // them. Amounts are held as integer piconero and formatted only for display.
    Text("Send ${Units.formatPiconero(e.piconero)} XMR to ${e.address.take(12)}…")
    Text("Fee: ${Units.formatPiconero(e.fee)} XMR")
    // While busy, both buttons are disabled and Confirm is relabelled, so a send that is running
    // cannot be confirmed again or backed out of.
    XMButton(if (busy) "Sending…" else "Confirm", onConfirm, full = true, enabled = !busy)
    XMButton("Back", onBack, kind = BtnKind.Line, full = true, enabled = !busy)
}

@Composable
fun XmrSheet() {
    val scope = rememberCoroutineScope()
    // The three fields are seeded from Xmr.cfg once, when the sheet enters composition. Edits stay
    // in these holders, which are handed to the connect action.
    val url = remember { mutableStateOf(Xmr.cfg.url) }
    val user = remember { mutableStateOf(Xmr.cfg.user) }
    val pass = remember { mutableStateOf(Xmr.cfg.pass) }
    val busy = remember { mutableStateOf(false) }
    SheetTitle("Monero wallet RPC")
    XMField(url.value, "RPC URL", RpcUrlChange(url))
    XMField(user.value, "RPC user", RpcUserChange(user))
    XMField(pass.value, "RPC password", RpcPassChange(pass), secret = true)
    XMButton(if (busy.value) "Connecting…" else "Connect", RpcConnect(scope, url, busy, user, pass), full = true, enabled = !busy.value)
    XMButton("External wallet mode", XmrExternalMode, kind = BtnKind.Line, full = true)
    XMButton("External wallet address", OpenXmrExternalSheet, kind = BtnKind.Line, full = true)
    if (Xmr.mode != null) XMButton("Disconnect", XmrDisconnect, kind = BtnKind.Ghost, full = true)
}

@Composable
fun XmrExternalSheet() {
    val addr = remember { mutableStateOf(Xmr.cfg.label) }
    SheetTitle("External wallet")
    XMField(addr.value, "Your Monero address", ExternalAddrChange(addr))
    XMButton("Save", ExternalWalletSave(addr), full = true)
}

@Composable
fun XmrPaySheet() {
    val scope = rememberCoroutineScope()
    val amt = remember { mutableStateOf("") }
    val addr = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sendMeta = remember { mutableStateOf("") }
    val sendPrepared = remember { mutableStateOf<Xmr.TxJournal.Entry?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    SheetTitle("Pay XMR")
    // The prepared entry is copied into a local so the when branches can smart-cast it to
    // non-null, which a MutableState property does not allow.
    val e = sendPrepared.value
    when {
        // The result branch is checked first, so once done is set it is shown even if an entry is
        // still prepared. done is non-null in this branch, so the !! holds.
        done.value != null -> { Text("Transaction sent"); Text(done.value!!, fontFamily = Mono, fontSize = 12.sp) }
        // Back gives only the prepared entry holder and its meta text to clearPreparedSend, so the
        // typed amount and address are kept for the form.
        e != null -> XmrConfirm(e, busy.value, PaySheetPayAction(e, scope, busy, sendMeta, done, sendPrepared)) { clearPreparedSend(sendPrepared, sendMeta) }
        else -> {
            XMField(amt.value, "Amount (XMR)", PayAmountInput(amt))
            XMField(addr.value, "Address", PayAddressInput(addr))
            XMButton(if (busy.value) "Preparing…" else "Send", { sendClick(scope, amt, addr, busy, sendMeta, sendPrepared) }, full = true, enabled = !busy.value)
        }
    }
}

@Composable
fun XmrReceiveSheet() {
    val addr = remember { mutableStateOf("") }
    val amt = remember { mutableStateOf("") }
    // Keyed on Unit, the address load runs once each time the sheet enters composition and is
    // cancelled if the sheet leaves first. Until it fills addr, both copy buttons stay disabled.
    LaunchedEffect(Unit) { ReceiveAddressLoader(addr).load() }
    SheetTitle("Receive XMR")
    Text(addr.value.ifEmpty { "Loading address…" }, fontFamily = Mono, fontSize = 12.sp)
    XMField(amt.value, "Amount (XMR, optional)", ReceiveAmountDecimalFilter(amt))
    XMButton("Copy address", ReceiveCopyAddressAction(addr), full = true, enabled = addr.value.isNotEmpty())
    XMButton("Copy payment URI", ReceiveCopyUriAction(amt, addr), kind = BtnKind.Line, full = true, enabled = addr.value.isNotEmpty())
}

@Composable
fun XapSheet(arg: Any?) {
    // The argument must be a Map holding a String under pk; any other shape leaves pk empty. The
    // title uses the cached profile's name, else the first 12 characters of pk.
    val pk = (arg as? Map<*, *>)?.get("pk") as? String ?: ""
    val scope = rememberCoroutineScope()
    val amt = remember { mutableStateOf(Units.formatPiconero(S.xapPiconero)) }
    val addr = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val preparedMeta = remember { mutableStateOf("") }
    val prepared = remember { mutableStateOf<Xmr.TxJournal.Entry?>(null) }
    val done = remember { mutableStateOf("") }
    SheetTitle("Xap ${displayName(Repo.cachedProfile(pk)).ifEmpty { pk.take(12) }}")
    val e = prepared.value
    when {
        done.value.isNotEmpty() -> { Text("Xap sent"); Text(done.value, fontFamily = Mono, fontSize = 12.sp); XMButton("Done", XapSheetClose, full = true) }
        e != null -> XmrConfirm(e, busy.value, XapSheetConfirm(e, scope, busy, preparedMeta, done, prepared), XapSheetClearPrepared(prepared, preparedMeta))
        else -> {
            XMField(amt.value, "Amount (XMR)", XapSheetAmtChange(amt))
            XMField(addr.value, "Their Monero address", XapSheetAddrChange(addr))
            // In external mode there is no prepare-and-confirm step. The amount and address go to
            // openXapUri, which shows a toast if building the payment URI throws.
            if (Xmr.mode == "external") XMButton("Open wallet app", { openXapUri(amt, addr) }, full = true)
            else XMButton(if (busy.value) "Preparing…" else "Send", XapSheetSend(scope, amt, addr, busy, preparedMeta, prepared), full = true, enabled = !busy.value)
        }
    }
}

/** External mode: hands the xap to the wallet app as a monero: URI. */
private fun openXapUri(amt: MutableState<String>, addr: MutableState<String>) =
    try { OpenUriAction(Xmr.paymentUri(addr.value, Units.parseXmrToPiconero(amt.value))) } catch (e: Exception) { Nav.toast(e.message ?: "Enter a valid amount") }
