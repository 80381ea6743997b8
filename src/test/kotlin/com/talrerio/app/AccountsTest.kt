/*
 * End-to-end UI tests that drive MainActivity through appTest against the local servers. They
 * cover account creation, key sign-in, backup export and restore, the keys sheet, bunker sign-in
 * and pairing, and account deletion. The helpers wait for text before acting, because screens and
 * toasts appear after background work. Signer, Nav and Store are process-wide, so tests sign out
 * through the app's own calls. A second appTest block inside one test starts a new activity, which
 * checks that the stored session survives a restart.
 */
package com.talrerio.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talrerio.app.core.Hex
import com.talrerio.app.core.Nip19
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Secp
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Store
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.core.random32
import com.talrerio.app.ui.Nav
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * Waiting first lets the test tap buttons that appear only after asynchronous work.
     */
    private fun ComposeUiTest.tap(text: String) { waitText(text); onNodeWithText(text).performClick() }
    /**
     * The field is cleared before typing, so a second call replaces the text rather than
     * appending. For example, the valid nsec replaces the rejected "nsec1xyz".
     */
    private fun ComposeUiTest.type(field: String, text: String) = onNodeWithText(field).apply { performTextClearance(); performTextInput(text) }
    private fun ComposeUiTest.openMenu(entry: String) { waitText("Menu"); tap("Menu"); tap(entry) }
    /**
     * Returns the first clipboard item as text, or null when the clipboard is empty.
     */
    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Runs on the UI side once composition is idle, then returns navigation to the welcome screen.
     */
    private fun ComposeUiTest.signOut() = runOnIdle { Signer.logout(); Nav.reset("welcome") }
    /**
     * Blocks the test thread while suspend relay or repo calls run on the IO dispatcher.
     */
    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    /** Signed in with a fresh key through the key screen. */
    private fun signedIn(block: ComposeUiTest.(MainActivity) -> Unit) = appTest {
        tap("Sign in with a key"); type("nsec or hex key", Hex.encode(random32())); tap("Sign in")
        waitText("Menu"); block(it)
    }

    @Test fun createAccountPublishesProfileAndSurvivesRestart() {
        // Declared outside both appTest blocks so the second one can compare the restored session
        // with the first.
        var pk = ""
        appTest {
            tap("Create account")
            type("Name", "test-one"); type("About", "hi")
            tap("Create")
            waitToast("Account created")
            pk = Signer.pubkey!!
            assertEquals("shorts", Nav.route)
            // Fetches the kind-0 profile event by the new pubkey from the local relay; first()
            // fails the test if nothing was published.
            val ev = io { RelayPool.queryOne(nostrFilter(kinds = listOf(0), authors = listOf(pk)), listOf(Servers["relay"]), 5000) }.first()
            assertEquals("test-one", JSONObject(ev.content).getString("name"))
            assertEquals("hi", JSONObject(ev.content).getString("about"))
        }
        // A fresh activity must come up already signed in, with the same key, on the shorts route.
        appTest { waitText("Menu"); assertEquals(pk, Signer.pubkey); assertEquals("shorts", Nav.route) }
    }

    @Test fun signInWithNsecAndHex() = appTest {
        val sk = random32(); val pk = Hex.encode(Secp.pubkey(sk))
        tap("Sign in with a key")
        // A malformed nsec must show the rejection toast and leave the user signed out.
        type("nsec or hex key", "nsec1xyz"); tap("Sign in")
        waitToast("Key rejected: ")
        assertFalse(Signer.isSignedIn())
        type("nsec or hex key", Nip19.nsecEncode(sk)); tap("Sign in")
        waitToast("Signed in")
        assertEquals(pk, Signer.pubkey); assertEquals("local", Signer.method); assertEquals("shorts", Nav.route)
        signOut()
        // The hex form of the same key must give the same pubkey. There is no toast to wait for,
        // so the test polls Signer instead.
        tap("Sign in with a key"); type("nsec or hex key", Hex.encode(sk)); tap("Sign in")
        waitUntil(timeoutMillis = 15_000) { Signer.pubkey == pk }
    }

    @Test fun exportSaveAndRestoreBackup() = signedIn { act ->
        val pk = Signer.pubkey
        openMenu("Keys"); tap("Back up key"); tap("Confirm it's you")
        // The confirmation differs by one letter, so Export must refuse.
        type("Password", "correct horse battery"); type("Confirm password", "correct horse batter")
        tap("Export"); waitToast("Passwords don't match")
        type("Confirm password", "correct horse battery")
        tap("Export"); waitToast("Backup created and verified")
        tap("Copy"); waitToast("Backup copied")
        // Kept so the test can check it against the saved file and later restore from it.
        val backup = clip()!!
        tap("Save to file")
        val uri = Uri.parse("content://test.docs/backup.txt"); val saved = ByteArrayOutputStream()
        // The output stream captures what the app writes. The input supplier serves those same
        // bytes back, so the app's read-back check sees exactly what it saved.
        shadowOf(act.contentResolver).apply { registerOutputStream(uri, saved); registerInputStreamSupplier(uri) { ByteArrayInputStream(saved.toByteArray()) } }
        // "Save to file" launched a create-document request. The test answers it as the document
        // picker would, with RESULT_OK and the fake URI.
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Drains the main looper so the activity-result callback and the write run before the
        // toast is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        waitToast("Backup saved and verified")
        assertEquals(backup, saved.toString(Charsets.UTF_8))
        signOut()
        tap("Sign in with a key")
        // Restore goes through the sign-in screen's backup fields, after signing out.
        type("Backup text", backup); type("Backup password", "wrong horse battery")
        tap("Restore"); waitToast("Restore failed: Wrong password or corrupted backup")
        assertFalse(Signer.isSignedIn())
        type("Backup password", "correct horse battery")
        tap("Restore"); waitToast("Backup restored")
        assertEquals(pk, Signer.pubkey)
    }

    @Test fun keysSheetCopiesAndHidesSecret() = signedIn { act ->
        val nsec = Nip19.nsecEncode(Signer.localSk!!)
        // A lambda, so the window flag is read fresh on each call rather than once.
        val secure = { act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        openMenu("Keys")
        tap("Copy npub"); waitToast("npub copied")
        assertEquals(Nip19.npubEncode(Signer.pubkey!!), clip())
        tap("Show secret key")
        // Before the identity confirmation, the secret key must not be on screen.
        assertTrue(onAllNodes(hasText(nsec)).fetchSemanticsNodes().isEmpty())
        tap("Confirm it's you"); waitText(nsec)
        // Lets the main looper apply the window flag change before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(secure())
        tap("Copy nsec"); waitToast("nsec copied")
        assertEquals(nsec, clip())
        tap("Done"); waitForIdle()
        // After Done, no node may still show the secret key.
        assertTrue(onAllNodes(hasText(nsec)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun bunkerSignInRemoteSigningAndPairing() {
        val userPk = Servers["signerUserPubkey"]
        appTest {
            tap("Sign in with a signer app")
            type("bunker:// URI", Servers["bunker"]); tap("Connect")
            waitToast("Signer connected")
            assertEquals(userPk, Signer.pubkey); assertEquals("bunker", Signer.method)
        }
        // Second start: the stored bunker session must be restored, and a note published through
        // Repo must carry the user's pubkey, so the signature came from the remote signer.
        appTest {
            // The restored bunker session signs remotely.
            waitText("Menu")
            val (ev, res) = io { Repo.publishNote("signed far away", emptyList()) }
            assertTrue(res.ok); assertEquals(userPk, ev.pubkey)
            // single() also asserts that the relay holds exactly one event with that id.
            assertEquals("signed far away", io { RelayPool.queryOne(nostrFilter(ids = listOf(ev.id)), listOf(Servers["relay"]), 5000) }.single().content)
            signOut()
            tap("Sign in with a signer app"); tap("Pair a signer app")
            waitText("Status: waiting")
            val uri = onNode(hasText("nostrconnect://", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
            val c = URL(Servers["signerPair"]).openConnection() as HttpURLConnection
            // Posting the URI to the stub signer's pair endpoint makes it answer the app's
            // connection request.
            c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(uri.toByteArray()) }
            assertEquals(200, c.responseCode)
            // Pairing is complete only once both the pubkey and the route have changed.
            waitUntil(timeoutMillis = 20_000) { Signer.pubkey == userPk && Nav.route == "shorts" }
            assertEquals("bunker", Signer.method)
        }
    }

    @Test fun bunkerRejectsWrongSecretAndBadUris() = appTest {
        // Keeps the URI but replaces its hex secret with "00".
        val bad = Servers["bunker"].replace(Regex("secret=[0-9a-f]+"), "secret=00")
        tap("Sign in with a signer app")
        type("bunker:// URI", bad); tap("Connect"); waitToast("Bunker failed: wrong secret")
        // Dropping the query string removes the relay parameter, which must give the no-relay
        // error.
        type("bunker:// URI", Servers["bunker"].substringBefore('?')); tap("Connect"); waitToast("Bunker failed: The URI names no relay")
        assertFalse(Signer.isSignedIn())
        // Neither failed attempt may leave a stored session behind.
        assertNull(Store.getObj("xm.session.v1"))
    }

    @Test fun deleteAccountWipesKeys() = signedIn {
        // Precondition: sign-in has stored a session, so the test can show that deletion removes
        // it.
        assertTrue(Store.has("xm.session.v1"))
        openMenu("Delete account"); tap("Delete from this device")
        waitText("Create account")
        assertEquals("welcome", Nav.route)
        assertFalse(Signer.isSignedIn())
        assertFalse(Store.has("xm.session.v1"))
        // Both the presence check and the read must show the session is gone.
        assertNull(Store.getObj("xm.session.v1"))
    }
}
