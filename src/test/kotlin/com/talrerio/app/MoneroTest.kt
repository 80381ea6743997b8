/*
 * Drives the Monero screens through Compose UI on Robolectric against a live wallet RPC and daemon
 * whose addresses come from Servers. signedIn creates a local account, can store and activate the
 * RPC link in setup, resets navigation to the shorts route and waits for the Menu button before
 * running the test body. The curl helpers reach the wallet and the daemon directly, so the tests
 * can check the app's claims against real wallet and pool state. Sends go through
 * confirmAndCheckPool, which expects the last entry of the stored tx journal to move from
 * "prepared" to "approved".
 */
package com.talrerio.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talrerio.app.core.Ev
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Store
import com.talrerio.app.core.UnsignedEvent
import com.talrerio.app.core.Units
import com.talrerio.app.core.WalletErrors
import com.talrerio.app.core.Xmr
import com.talrerio.app.core.random32
import com.talrerio.app.ui.Acts
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.S
import com.talrerio.app.ui.XapNoteAction
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MoneroTest {
    /**
     * A getter, so each use reads the current Robolectric application; the clipboard and
     * started-activity checks go through it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in and links the wallet RPC when [rpc], through the code the sign-in screen and RpcConnect call. */
    private fun signedIn(rpc: Boolean, setup: () -> Unit = {}, block: ComposeUiTest.(MainActivity) -> Unit) = appTest {
        // Setup waits for the welcome route, then runs on the idle UI thread through runOnIdle.
        waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
        runOnIdle {
            Signer.createLocal(); setup()
            // The URL and credentials are written to Xmr.cfg and saved before the mode is set to
            // "rpc" and saved, matching what the connect screen stores.
            if (rpc) Xmr.cfg.run { url = Servers["xmrRpc"]; user = Servers["xmrUser"]; pass = Servers["xmrPass"] }.also { Xmr.saveCfg(); Xmr.setMode("rpc"); Xmr.saveMode() }
            Nav.reset("shorts")
        }
        // Menu only appears once the shorts shell is up, so block never starts on the welcome
        // screen.
        waitText("Menu"); block(it)
    }

    /**
     * Opens the menu and taps the entry whose text equals item.
     */
    private fun ComposeUiTest.menu(item: String) { onNodeWithText("Menu").performClick(); onNodeWithText(item).performClick() }
    /**
     * hasText matches whole text by default, so this is true only for a node whose text equals t,
     * not one that merely contains it.
     */
    private fun ComposeUiTest.shown(t: String) = onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /** The toast lies over the sheet's lower buttons until it goes. */
    private fun ComposeUiTest.toastGone() { mainClock.advanceTimeBy(4_000); waitUntil(timeoutMillis = 6_000) { Nav.toastText == null } }

    /**
     * Calls curl with digest auth and a JSON body, then parses everything it wrote to stdout as
     * one JSON object; login defaults to "x:x".
     */
    private fun post(url: String, body: String, login: String = "x:x"): JSONObject = JSONObject(ProcessBuilder("curl", "-sS", "--digest",
        "-u", login, "-H", "Content-Type: application/json", url, "-d", body).start().inputStream.reader().readText())
    /**
     * Wraps method and params in a JSON-RPC 2.0 envelope, sends the wallet credentials, and
     * returns "result"; getJSONObject throws when the reply has no result.
     */
    private fun walletRpc(method: String, params: String): JSONObject = post(Servers["xmrRpc"],
        """{"jsonrpc":"2.0","id":"0","method":"$method","params":$params}""", Servers["xmrUser"] + ":" + Servers["xmrPass"]).getJSONObject("result")
    /**
     * Lists the id_hash of each tx in the daemon pool; a reply without a "transactions" array
     * gives an empty list.
     */
    private fun pool(): List<String> = post(Servers["monerod"] + "/get_transaction_pool", "{}").optJSONArray("transactions")
        ?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id_hash") } } ?: emptyList()
    /**
     * Reads the newest journal entry; the !! and the index fail if the journal is missing or
     * empty.
     */
    private fun lastJournal(): JSONObject = Store.getArr("xm.xmr.journal.v1")!!.let { it.getJSONObject(it.length() - 1) }

    /** Prepares a send on the open pay/xap sheet, checks the fee shown, confirms it and checks the relayed tx. */
    private fun ComposeUiTest.confirmAndCheckPool(piconero: Long, sent: String) {
        onNodeWithText("Send").performClick()
        // The fee line appears only once the wallet has prepared the tx, which can take up to a
        // minute.
        waitText("Fee: ", 60_000)
        val j = lastJournal()
        assertEquals("prepared", j.getString("state")); assertEquals(piconero, j.getLong("piconero"))
        // The fee shown must be exactly the journal fee run through formatPiconero, so the screen
        // and the journal agree.
        assertTrue(j.getLong("fee") > 0 && shown("Fee: ${Units.formatPiconero(j.getLong("fee"))} XMR"))
        onNodeWithText("Confirm").performClick()
        waitText(sent, 60_000)
        // At least one id from the daemon pool must be on screen, which ties the shown tx to a
        // real relayed one.
        assertTrue(pool().any { shown(it) })
        assertEquals("approved", lastJournal().getString("state"))
    }

    /**
     * Connects with good credentials, then with a wrong password, then disconnects, checking the
     * status text after each step.
     */
    @Test fun connectWrongPasswordAndDisconnect() = signedIn(rpc = false) {
        menu("Monero wallet")
        onNodeWithText("RPC URL").performTextInput(Servers["xmrRpc"])
        onNodeWithText("RPC user").performTextInput(Servers["xmrUser"])
        onNodeWithText("RPC password").performTextInput(Servers["xmrPass"])
        onNodeWithText("Connect").performClick()
        waitToast("Monero connected"); waitText("XMR ok")
        menu("Monero wallet")
        onNodeWithText("RPC password").performTextReplacement("wrong")
        onNodeWithText("Connect").performClick()
        waitToast("Node failed: "); toastGone()
        onNodeWithText("Close").performClick(); waitText("XMR down")
        menu("Monero wallet"); onNodeWithText("Disconnect").performClick()
        waitToast("Monero disconnected"); waitText("XMR idle")
        // Disconnect clears the mode in memory and also deletes the stored key.
        assertNull(Xmr.mode); assertTrue(!Store.has("xm.xmr.mode.v1"))
    }

    @Test fun receiveShowsAddressAndCopiesUri() = signedIn(rpc = true) {
        menu("Receive XMR")
        waitText(Servers["xmrAddress"])
        onNodeWithText("Amount (XMR, optional)").performTextInput("1.5")
        onNodeWithText("Copy payment URI").performClick()
        waitToast("Payment URI copied")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The tx_amount is the typed "1.5" as is, with no recipient_name.
        assertEquals("monero:${Servers["xmrAddress"]}?tx_amount=1.5", clip)
    }

    @Test fun sendOneXmrToSecondAddress() = signedIn(rpc = true) {
        // create_address makes a new subaddress in account 0 of the wallet the app is linked to,
        // so the payment goes back into that same wallet.
        val dest = walletRpc("create_address", """{"account_index":0}""").getString("address")
        menu("Pay XMR")
        onNodeWithText("Amount (XMR)").performTextInput("1,5")
        // Typing "1,5" leaves "15" in the field, because the comma is dropped.
        waitText("15") // the field keeps no ','; the parser refuses one
        assertEquals("Use '.' as the decimal separator", runCatching { Units.parseXmrToPiconero("1,5") }.exceptionOrNull()?.message)
        onNodeWithText("Amount (XMR)").performTextReplacement("1")
        onNodeWithText("Address").performTextInput(dest.dropLast(1))
        // The address with its last character dropped is refused at Send, before anything is
        // prepared.
        onNodeWithText("Send").performClick(); waitToast("That address doesn't look right"); toastGone()
        onNodeWithText("Address").performTextReplacement(dest)
        // An amount of "1" is exactly PICONERO_PER_XMR.
        confirmAndCheckPool(Units.PICONERO_PER_XMR, "Transaction sent")
    }

    /**
     * 20_000_000_000 piconero is 0.02 XMR at 10^12 piconero per XMR, which is the amount the sheet
     * must show first.
     */
    @Test fun xapNoteAuthor() = signedIn(rpc = true, setup = { S.xapPiconero = 20_000_000_000; S.save() }) {
        // A kind 1 note signed by a fresh random key, so its author has no known Monero address
        // and one must be typed.
        val note = Ev.finalize(UnsignedEvent(1, "a note", emptyList()), random32())
        runOnIdle { XapNoteAction(note)() }
        waitText("Their Monero address")
        assertTrue(shown("0.02")) // the last xap amount
        onNodeWithText("Amount (XMR)").performTextReplacement("0.01")
        onNodeWithText("Their Monero address").performTextInput(Servers["xmrAddress"])
        // 0.01 XMR is 10_000_000_000 piconero.
        confirmAndCheckPool(10_000_000_000, "Xap sent")
        assertEquals(10_000_000_000, S.xapPiconero)
        // After the send, the last xap amount is updated both in S and in the stored "xm.ui.v1"
        // object.
        assertEquals(10_000_000_000, Store.getObj("xm.ui.v1")!!.getLong("xapPiconero"))
        onNodeWithText("Done").performClick(); waitUntil { Nav.sheet == null }
    }

    /**
     * Sets an external address instead of an RPC link: a malformed address leaves the mode unset,
     * and a good one sets "external" and opens the wallet app for xaps.
     */
    @Test fun externalWalletMode() = signedIn(rpc = false) {
        val addr = Servers["xmrAddress"]
        menu("Monero wallet"); onNodeWithText("External wallet address").performClick()
        onNodeWithText("Your Monero address").performTextInput(addr.drop(1))
        onNodeWithText("Save").performClick(); waitToast("Invalid Monero address"); toastGone()
        assertNull(Xmr.mode)
        onNodeWithText("Your Monero address").performTextReplacement(addr)
        onNodeWithText("Save").performClick(); waitToast("External wallet set — "); waitText("XMR external")
        assertEquals("external", Store.getStr("xm.xmr.mode.v1")); assertEquals(addr, Xmr.cfg.label)
        // a xap now opens the wallet app with the monero: URI
        runOnIdle { Acts.doXapOpen("", "ab".repeat(32)) }
        onNodeWithText("Their Monero address").performTextInput(addr)
        onNodeWithText("Open wallet app").performClick()
        // No amount was typed, yet the URI carries 0.01 XMR; the check reads the intent that
        // Robolectric recorded instead of launching an activity.
        assertEquals("monero:$addr?tx_amount=0.01", shadowOf(app).nextStartedActivity.dataString)
    }

    /**
     * The first appTest stores the link and then clears it in memory; the second must load it back
     * from storage before it checks how relays are guarded by the journal.
     */
    @Test fun linkSurvivesRestartAndRelaysOnlyWhatWasApproved() {
        appTest {
            waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
            Xmr.cfg.run { url = Servers["xmrRpc"]; user = Servers["xmrUser"]; pass = Servers["xmrPass"] }
            Xmr.saveCfg(); Xmr.setMode("rpc"); Xmr.saveMode()
            Xmr.mode = null; Xmr.cfg.url = "" // as a new process starts
        }
        appTest {
            // The restored mode appears once the app has read the stored settings.
            waitUntil(timeoutMillis = 15_000) { Xmr.mode == "rpc" }
            assertEquals(Servers["xmrRpc"], Xmr.cfg.url)
            val e = Xmr.TxJournal.prepared(Servers["xmrAddress"], 5, 1, "ab")
            // Returns the exception relayTx threw; the !! fails the test if the relay went
            // through.
            fun refused(id: String, meta: String, p: Long) = runCatching { runBlocking { Xmr.relayTx(id, meta, e.address, p) } }.exceptionOrNull()!!
            // Before approve, even the matching id, metadata "ab" and amount 5 are refused.
            assertTrue(refused(e.id, "ab", 5).message!!.contains("not approved"))
            Xmr.TxJournal.approve(e.id)
            // a changed amount or tx, a lost entry, and the wallet's own refusal all count as "not sent"
            for (x in listOf(refused(e.id, "ab", 6), refused(e.id, "cd", 5), refused("gone", "ab", 5), refused(e.id, "ab", 5)))
                assertTrue(x.message, WalletErrors.isDefiniteRejection(x))
            Xmr.TxJournal.unknown(e.id, "no response")
            // Marking the entry unknown is written to the stored journal as its newest entry.
            assertEquals("unknown", lastJournal().getString("state"))
        }
    }
}
