/*
 * Compose sheets for Lightning: linking a wallet by NWC URI, paying an invoice, creating one,
 * zapping a user or note, and a sheet that points to wallet setup. Each sheet keeps its input, a
 * busy flag and its result in remembered state and passes them to click handlers, which run the
 * work in the sheet's coroutine scope and write the outcome back so the sheet recomposes. doZap
 * runs the whole zap exchange: it resolves the recipient's LNURL-pay endpoint, checks the amount
 * against its limits, signs the request, fetches an invoice from the callback, pays it through Nwc
 * and then checks the preimage against the invoice's payment hash.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.Bech32
import com.talrerio.app.core.Bolt11
import com.talrerio.app.core.Ev
import com.talrerio.app.core.Hex
import com.talrerio.app.core.Net
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Sha
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Units
import java.net.URLEncoder

@Composable
private fun Buttons(vararg b: Pair<String, () -> Unit>, enabled: Boolean = true) =
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the last pair gets the primary style, so the action listed last stands out. All
        // buttons share the one enabled flag, so while busy the Paste button is disabled too.
        b.forEachIndexed { i, (t, f) -> XMButton(t, f, kind = if (i == b.lastIndex) BtnKind.Primary else BtnKind.Line, enabled = enabled) }
    }

@Composable
fun NwcSheet() {
    val scope = rememberCoroutineScope()
    val uri = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Nwc.connected() is sampled once, when the sheet first composes. The Connect and Disconnect
    // handlers receive this state so they can switch the view between the two branches below.
    val connected = remember { mutableStateOf(Nwc.connected()) }
    SheetTitle("Lightning wallet (NWC)")
    if (connected.value) {
        Text("Connected to wallet ${Nwc.conn?.walletPk?.take(16)}…", fontSize = 13.sp, color = LocalXM.current.text2)
        Buttons("Disconnect" to DisconnectNwcClick(connected))
    } else {
        XMField(uri.value, "NWC URI (nostr+walletconnect://…)", UriInputHandler(uri))
        Buttons("Paste" to PasteNwcUri(uri), (if (busy.value) "Connecting…" else "Connect wallet") to ConnectNwcClick(scope, uri, busy, connected), enabled = !busy.value)
    }
}

@Composable
fun SatsPaySheet() {
    val scope = rememberCoroutineScope()
    val inv = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val verified = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf("") }
    SheetTitle("Pay sats")
    XMField(inv.value, "Lightning invoice", PaySheetInvoiceChanged(inv))
    Buttons("Paste" to PaySheetPasteAction(inv), (if (busy.value) "Paying…" else "Pay invoice") to PaySheetInvoiceSubmit(scope, inv, busy, verified, done), enabled = !busy.value)
    // The verified line appears only when the pay handler set verified, so an unverified payment
    // still shows its text without the confirmation.
    if (done.value.isNotEmpty()) {
        if (verified.value) Text("Paid — preimage verified", color = stateColor("ok"))
        Text(done.value, fontFamily = Mono, fontSize = 12.sp)
    }
}

@Composable
fun SatsReceiveSheet() {
    val scope = rememberCoroutineScope()
    val amt = remember { mutableStateOf("") }
    val memo = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val out = remember { mutableStateOf("") }
    SheetTitle("Receive sats")
    XMField(amt.value, "Amount (sats)", ReceiveAmountIntFilter(amt))
    XMField(memo.value, "Memo", ReceiveMemoAction(memo))
    Buttons((if (busy.value) "Creating…" else "Create invoice") to ReceiveSheetSend(scope, amt, busy, memo, out), enabled = !busy.value)
    if (out.value.isNotEmpty()) {
        Text(out.value, fontFamily = Mono, fontSize = 12.sp)
        Buttons("Copy invoice" to ReceiveSheetCopy(out))
    }
}

/** [arg]: a Map (eid, pk) from Acts.doZapOpen, or the author's pk from a music track. */
@Composable
fun ZapSheet(arg: Any?) {
    // arg is either a map with pk and eid keys or a bare pubkey string, and anything else leaves
    // pk empty. A string yields that pk and an empty eid, which makes doZap send a zap with no e
    // tag.
    val m = arg as? Map<*, *>
    val pk = m?.get("pk") as? String ?: arg as? String ?: ""
    val eid = m?.get("eid") as? String ?: ""
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf(S.zapAmt.toString()) }
    val comment = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Non-null once a zap finishes: the message and whether settlement was verified. It picks the
    // ok or down colour and swaps the form for a Done button.
    val done = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    SheetTitle("Zap")
    val d = done.value
    if (d != null) {
        Text(d.first, color = stateColor(if (d.second) "ok" else "down"))
        Buttons("Done" to ZapSheetClose)
    } else {
        XMField(amount.value, "Amount (sats)", ZapAmountInput(amount))
        XMField(comment.value, "Comment", ZapCommentInput(comment))
        Buttons((if (busy.value) "Zapping…" else "Send zap") to ZapSubmit(scope, amount, busy, pk, eid, comment, done), enabled = !busy.value)
    }
}

@Composable
fun NeedWalletSheet() {
    SheetTitle("Connect a wallet first")
    XMButton("Connect a Lightning wallet", NeedWalletOpenNwc, full = true)
    XMButton("Monero wallet", NeedWalletOpenXmr, kind = BtnKind.Line, full = true)
    XMButton("Use an external Monero wallet", NeedWalletExternalMode, kind = BtnKind.Ghost, full = true)
}

/**
 * NIP-57 zap of [sats] to [pk] (on note [eid] when not empty): the recipient's LNURL-pay endpoint, a signed
 * kind-9734 request, the callback's invoice paid through NWC. The Boolean is true when the preimage proves settlement.
 */
suspend fun doZap(pk: String, eid: String, sats: Int, comment: String): Pair<String, Boolean> {
    // A failed fetch is ignored so the cached profile, if any, is still used.
    try { Repo.fetchProfiles(listOf(pk)) } catch (_: Exception) {}
    val p = Repo.cachedProfile(pk)
    val url = when {
        p.lud16.contains('@') -> p.lud16.trim().split('@', limit = 2).let { (name, host) -> "https://$host/.well-known/lnurlp/$name" }
        // A lud06 value is a bech32 LNURL: its 5-bit groups are regrouped into 8-bit bytes, which
        // are the URL text.
        p.lud06.isNotEmpty() -> String(Bech32.convertBits(Bech32.decode(p.lud06.trim().lowercase()).second, 5, 8, false))
        else -> throw IllegalStateException("This account has no Lightning address")
    }
    val meta = Net.getJson(url)
    // A missing allowsNostr field counts as false, so the zap is refused.
    if (!meta.optBoolean("allowsNostr")) throw IllegalStateException("The recipient's wallet does not accept zaps")
    val msat = sats * Units.MSATS_PER_SAT
    val min = meta.optLong("minSendable", 1L)
    val max = meta.optLong("maxSendable", Long.MAX_VALUE)
    // min and max are in msat, and the message rounds min up and max down to whole sats, e.g. min
    // 1500 and max 2000999 read as 2 and 2000 sats.
    if (msat < min || msat > max) throw IllegalStateException("Amount must be between ${(min + 999) / 1000} and ${max / 1000} sats")
    // listOfNotNull drops the e tag when eid is empty. The relays tag carries every relay in
    // RelayPool after its name.
    val tags = listOfNotNull(listOf("p", pk), eid.ifEmpty { null }?.let { listOf("e", it) },
        listOf("amount", msat.toString()), listOf("relays") + RelayPool.relays)
    val zapReq = Signer.signEvent(9734, comment, tags)
    // The lnurl parameter reuses lud06 when present; otherwise the endpoint URL is bech32-encoded
    // under the lnurl prefix, the reverse of the decoding above.
    val lnurl = p.lud06.ifEmpty { Bech32.encode("lnurl", Bech32.convertBits(url.toByteArray(), 8, 5, true)) }
    val cb = meta.getString("callback")
    val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
    // The callback may already carry a query string, so the parameters are joined with & in that
    // case and ? otherwise. The signed request and lnurl are URL-encoded.
    val r = Net.getJson("$cb${if ('?' in cb) '&' else '?'}amount=$msat&nostr=${enc(Ev.toJsonString(zapReq))}&lnurl=${enc(lnurl)}")
    if (r.optString("status") == "ERROR") throw IllegalStateException(r.optString("reason", "The recipient's wallet refused the zap"))
    val pr = r.getString("pr")
    val inv = Bolt11.parse(pr)
    // The invoice must be for exactly the requested msat, so an invoice for any other amount is
    // never paid.
    if (inv.amountMsats != msat) throw IllegalStateException("The invoice is for ${inv.amountMsats} msat, not $msat")
    val pre = Nwc.payInvoice(pr).optString("preimage", "")
    // The preimage must be 64 hex characters whose SHA-256 equals the invoice payment hash,
    // compared ignoring case. A missing or malformed preimage gives false rather than an
    // exception.
    val ok = Regex("^[0-9a-fA-F]{64}$").matches(pre) && Hex.encode(Sha.sha256(Hex.decode(pre.lowercase()))).equals(inv.paymentHash, true)
    return if (ok) "Zapped $sats sats — settlement verified" to true
    else "The wallet gave no preimage matching the invoice, so this is not proof of settlement. Check the wallet's own history." to false
}
