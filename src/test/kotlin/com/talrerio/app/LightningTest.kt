/*
 * Exercises the Lightning features through the Compose UI and direct calls: connecting and
 * disconnecting a Nostr Wallet Connect wallet, creating and paying invoices, and zapping other
 * accounts. Each test runs inside signedIn, which prepares storage, a local key and the start
 * route before the UI starts. The account helper publishes a kind-0 profile under a fresh random
 * key, which gives the test something to zap. zapRequests reads back the zap requests the test
 * servers recorded, so the assertions check the signed kind-9734 events themselves rather than
 * only the toasts.
 */
package com.talrerio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talrerio.app.core.Bech32
import com.talrerio.app.core.Bolt11
import com.talrerio.app.core.Ev
import com.talrerio.app.core.Hex
import com.talrerio.app.core.Net
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Secp
import com.talrerio.app.core.Sha
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Store
import com.talrerio.app.core.UnsignedEvent
import com.talrerio.app.core.random32
import com.talrerio.app.ui.Acts
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.doZap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AndroidKeyStoreStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LightningTest {
    /**
     * A getter, so each read fetches the Robolectric application's system ClipboardManager, the
     * same one the app copies into and pastes from.
     */
    private val clipboard get() = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Starts the app signed in with a fresh local key (the create screen's call). */
    private fun signedIn(block: ComposeUiTest.() -> Unit) {
        AndroidKeyStoreStandIn.install()
        Store.init(RuntimeEnvironment.getApplication()); Signer.createLocal(); Nav.reset("shorts")
        appTest { waitText("Menu"); block() }
    }

    /**
     * Opens the menu and taps the entry; both lookups expect exactly one node with that text.
     */
    private fun ComposeUiTest.menu(entry: String) { onNodeWithText("Menu").performClick(); onNodeWithText(entry).performClick() }

    /** A second account whose kind-0 profile holds [meta]; returns its pubkey. */
    private fun account(meta: JSONObject): String {
        // random32 serves as the secret key, so every call makes a new account whose pubkey is
        // derived from it.
        val ev = Ev.finalize(UnsignedEvent(0, meta.toString(), emptyList()), random32())
        // The publish must report ok, or the test fails before the profile is used as a zap
        // target.
        assertTrue(runBlocking { RelayPool.publish(ev, listOf(Servers["relay"])) }.ok)
        return ev.pubkey
    }

    /**
     * Parses the JSON array from the zapRequests server element by element; the !! fails the test
     * on any element Ev.fromJson rejects.
     */
    private fun zapRequests(): List<NostrEvent> = JSONArray(runBlocking { Net.getText(Servers["zapRequests"]) })
        .let { a -> (0 until a.length()).map { Ev.fromJson(a.getJSONObject(it))!! } }

    @Test fun connectsAndDisconnectsTheWallet() = signedIn {
        menu("Lightning wallet")
        onNodeWithText("Connect wallet").performClick()
        // Tapping Connect with an empty field must raise the paste-first guard before any real URI
        // is supplied.
        waitToast("Paste an NWC URI first")
        clipboard.setPrimaryClip(ClipData.newPlainText("uri", Servers["nwcUri"]))
        onNodeWithText("Paste").performClick()
        onNodeWithText("Connect wallet").performClick()
        // The 40 s allowance covers the wallet connection round trip.
        waitToast("Wallet connected", 40_000)
        waitText("⚡ ok")
        menu("Lightning wallet")
        onNodeWithText("Disconnect").performClick()
        waitToast("NWC disconnected")
        assertFalse(Nwc.connected())
        waitUntil(timeoutMillis = 10_000) { Nav.toastText == null } // the toast covers the sheet's Close button
        onNodeWithText("Close").performClick()
        waitText("⚡ idle")
    }

    @Test fun receivesAnInvoice() = signedIn {
        Nwc.connect(Servers["nwcUri"])
        menu("Receive sats")
        // A negative amount is entered first to check the rejection toast, then the field is
        // cleared before the valid amount goes in.
        onNodeWithText("Amount (sats)").performTextInput("-5")
        onNodeWithText("Create invoice").performClick()
        waitToast("Amount must be positive")
        onNodeWithText("Amount (sats)").performTextClearance()
        onNodeWithText("Amount (sats)").performTextInput("2100")
        onNodeWithText("Memo").performTextInput("coffee")
        onNodeWithText("Create invoice").performClick()
        waitText("Copy invoice", 40_000)
        onNodeWithText("Copy invoice").performClick()
        waitToast("Invoice copied")
        // The invoice is read back from the clipboard, so the Copy button's output is what gets
        // parsed.
        val inv = Bolt11.parse(clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The amount is carried in millisatoshis: 2100 sats × 1000 = 2,100,000.
        assertEquals(2_100_000L, inv.amountMsats)
        assertEquals("coffee", inv.description)
    }

    @Test fun paysAnInvoiceTheWalletMade() = signedIn {
        Nwc.connect(Servers["nwcUri"])
        // The invoice comes from the wallet itself via makeInvoice, so paying it through the UI
        // settles against the same wallet.
        val invoice = runBlocking { Nwc.makeInvoice(5_000, "tea") }.getString("invoice")
        menu("Pay sats")
        onNodeWithText("Lightning invoice").performTextInput("lnbc1garbage")
        onNodeWithText("Pay invoice").performClick()
        // A malformed invoice string must surface a toast starting with "Pay failed: ".
        waitToast("Pay failed: ")
        onNodeWithText("Lightning invoice").performTextClearance()
        onNodeWithText("Lightning invoice").performTextInput(invoice)
        onNodeWithText("Pay invoice").performClick()
        waitText("Paid — preimage verified", 40_000)
        val preimage = runBlocking { Nwc.lookupInvoice(invoice) }.getString("preimage")
        onNodeWithText(preimage).assertExists()
        // Proof of payment: SHA-256 of the decoded preimage bytes, hex-encoded, must equal the
        // invoice's payment hash.
        assertEquals(Bolt11.parse(invoice).paymentHash, Hex.encode(Sha.sha256(Hex.decode(preimage))))
        // A second wallet with no info event isn't held to the first one's methods.
        Nwc.connect(Servers["nwcUri"].replace(Servers["walletPubkey"], Hex.encode(Secp.pubkey(random32()))))
        assertTrue(Nwc.supports("pay_invoice"))
    }

    @Test fun zapsASecondAccount() = signedIn {
        val bob = account(JSONObject().put("name", "bob").put("lud16", Servers["lud16"]))
        // An empty first argument opens a zap on the profile rather than on a note; with no wallet
        // connected, the sheet offers to connect one instead.
        runOnUiThread { Acts.doZapOpen("", bob) }
        onNodeWithText("Connect a Lightning wallet").performClick()
        onNodeWithText("NWC URI (nostr+walletconnect://…)").performTextInput(Servers["nwcUri"])
        onNodeWithText("Connect wallet").performClick()
        waitToast("Wallet connected", 40_000)
        // The sheet is reopened because connecting the wallet left the previous one.
        runOnUiThread { Acts.doZapOpen("", bob) }
        onNodeWithText("Amount (sats)").performTextClearance()
        onNodeWithText("Send zap").performClick()
        // With the amount cleared, Send must be refused with "Enter an amount".
        waitToast("Enter an amount")
        onNodeWithText("Amount (sats)").performTextInput("21")
        onNodeWithText("Comment").performTextInput("gm")
        onNodeWithText("Send zap").performClick()
        waitText("Zapped 21 sats", 40_000)
        val z = zapRequests().last()
        assertTrue(Ev.verify(z))
        // The zap request must verify and carry kind 9734, our pubkey, a p tag naming bob, the
        // amount in millisatoshis (21 × 1000 = "21000") and the comment as content.
        assertEquals(listOf(9734, Signer.pubkey, bob, "21000", "gm"), listOf(z.kind, z.pubkey, Ev.tagVal(z, "p"), Ev.tagVal(z, "amount"), z.content))
    }

    /** doZap's rules: no address, an amount beyond the endpoint's range, and a lud06 (bech32 LNURL) zap on a note. */
    @Test fun zapRules() = signedIn {
        Nwc.connect(Servers["nwcUri"])
        val nobody = account(JSONObject().put("name", "nobody"))
        // The LNURL endpoint is the lnurl server's /.well-known/lnurlp/ path plus the name part of
        // the lud16 address, the text before '@'.
        val url = Servers["lnurl"] + "/.well-known/lnurlp/" + Servers["lud16"].substringBefore('@')
        // carol has only a lud06: the URL's bytes are regrouped from 8-bit to 5-bit values with
        // padding, then bech32-encoded under the "lnurl" prefix.
        val carol = account(JSONObject().put("lud06", Bech32.encode("lnurl", Bech32.convertBits(url.toByteArray(), 8, 5, true))))
        // Returns the thrown message, or an empty string when doZap succeeds.
        fun fails(pk: String, sats: Int) = runBlocking { runCatching { doZap(pk, "", sats, "") } }.exceptionOrNull()?.message ?: ""
        assertEquals("This account has no Lightning address", fails(nobody, 21))
        // 200,000 sats lies outside the endpoint's sendable range, so doZap throws before paying.
        assertTrue(fails(carol, 200_000).startsWith("Amount must be between"))
        val eid = Hex.encode(random32())
        // A random event id makes this a zap on a note; doZap returns the message paired with
        // true.
        assertEquals("Zapped 5 sats — settlement verified" to true, runBlocking { doZap(carol, eid, 5, "hi") })
        val z = zapRequests().last()
        // The e tag carries the note id, and 5 sats appears as "5000" msats.
        assertEquals(listOf(carol, eid, "5000", "hi"), listOf(Ev.tagVal(z, "p"), Ev.tagVal(z, "e"), Ev.tagVal(z, "amount"), z.content))
    }
}
