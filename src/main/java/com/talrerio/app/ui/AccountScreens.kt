/*
 * Compose screens that put an account on the device: create one, sign in with a key or a backup,
 * or sign in through a signer app. It also holds the sheets that show, back up and delete the key.
 * Each screen keeps its form input and a busy flag in remembered MutableState and passes the
 * holders, not their values, to a click handler that runs on Dispatchers.IO. The busy flag
 * disables the button, so a second tap cannot start a second job while one is running. Anything
 * that reveals the secret key or removes data first goes through rememberRequestAuth, whose
 * callback either sets a remembered flag or starts the work.
 */
package com.talrerio.app.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.Nip19
import com.talrerio.app.core.Signer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared layout for the account forms. The column scrolls, so a form taller than the screen can
 * still be reached, and its children are spaced 10 dp apart.
 */
@Composable
private fun Pane(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)

/** The device credential check: passes at once where the device has no lock, else after the confirm-credential screen. */
@Composable
internal fun rememberRequestAuth(onPass: () -> Unit): () -> Unit {
    // The context is read here, during composition, because the lambda returned below runs later
    // from a click, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // The launcher has to be registered during composition. Only RESULT_OK calls onPass, so a
    // cancelled or failed credential check does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { if (it.resultCode == Activity.RESULT_OK) onPass() }
    // The lock state is checked each time the lambda is called, not once at composition, so a lock
    // added or removed later is still seen.
    return {
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // createConfirmDeviceCredentialIntent may return null. In that case `?.let` skips the
        // launch and onPass is never called.
        if (!km.isDeviceSecure) onPass() else km.createConfirmDeviceCredentialIntent("Unlock", "Confirm it's you")?.let { launcher.launch(it) }
    }
}

/**
 * The three ways in, as full-width buttons centred vertically. Only the first uses the default
 * button kind; the other two use BtnKind.Line.
 */
@Composable fun WelcomeScreen() {
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("Welcome", fontSize = 28.sp)
        XMButton("Create account", WelcomeCreateClick, full = true)
        XMButton("Sign in with a key", WelcomeLoginNsecClick, kind = BtnKind.Line, full = true)
        XMButton("Sign in with a signer app", WelcomeLoginSignerClick, kind = BtnKind.Line, full = true)
    }
}

/**
 * Both Name and About accept several lines (singleLine = false).
 */
@Composable fun CreateScreen() {
    val name = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Pane {
        Text("New account", fontSize = 22.sp)
        XMField(name.value, "Name", { name.value = it }, singleLine = false)
        XMField(about.value, "About", { about.value = it }, singleLine = false)
        // busy is set on the main thread before the launch, so the button is disabled on the next
        // frame. createAccountPublish gets the holders, so it reads the latest text and can change
        // busy itself.
        XMButton("Create", { busy.value = true; scope.launch(Dispatchers.IO) { createAccountPublish(name, about, busy) } }, full = true, enabled = !busy.value)
        XMButton("Back", CreateAccountBack, kind = BtnKind.Ghost, full = true)
    }
}

/**
 * Key sign-in and backup restore share one busy flag. While either is running, both Sign in and
 * Restore are disabled.
 */
@Composable fun LoginNsecScreen() {
    val key = remember { mutableStateOf("") }
    val backupText = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Pane {
        Text("Sign in with a key", fontSize = 22.sp)
        XMField(key.value, "nsec or hex key", { key.value = it }, secret = true)
        // The key is trimmed, so spaces or line breaks picked up when pasting are dropped before
        // loginNsecSubmit sees it.
        XMButton("Sign in", { busy.value = true; scope.launch(Dispatchers.IO) { loginNsecSubmit(key.value.trim(), busy) } }, full = true, enabled = !busy.value)
        Text("Restore from backup", fontSize = 18.sp)
        XMField(backupText.value, "Backup text", BackupTextSetter(backupText), singleLine = false)
        XMField(password.value, "Backup password", PasswordSetter(password), secret = true)
        // RestoreClickHandler gets the scope and the backup, password and busy holders, and reads
        // their values when it is clicked.
        XMButton("Restore", RestoreClickHandler(scope, backupText, password, busy), full = true, enabled = !busy.value)
        XMButton("Use a signer app", OpenSignerLogin, kind = BtnKind.Line, full = true)
        XMButton("Back", LoginNsecBack, kind = BtnKind.Ghost, full = true)
    }
}

/**
 * Two ways in: Connect uses a typed bunker URI, and pairing creates a Signer.Pairing whose uri is
 * shown on screen while pairSigner writes progress into status.
 */
@Composable fun LoginSignerScreen() {
    val bunker = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val pairing = remember { mutableStateOf<Signer.Pairing?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A paired signer has signed the user in: go on to the app.
    LaunchedEffect(status.value) { if (status.value == "paired") { Me.refresh(); Nav.reset(S.startingPane) } }
    Pane {
        Text("Sign in with a signer app", fontSize = 22.sp)
        XMField(bunker.value, "bunker:// URI", { bunker.value = it }, singleLine = false)
        // busy gates only Connect. Pairing is gated separately, by whether a pairing exists.
        XMButton("Connect", { busy.value = true; scope.launch(Dispatchers.IO) { signInWithBunker(bunker, busy) } }, full = true, enabled = !busy.value)
        XMButton("Pair a signer app", {
            // The pairing is stored before the IO job starts, so its uri shows at once. Because
            // the button is enabled only while pairing is null, one screen visit makes at most one
            // pairing.
            val p = Signer.Pairing().also { pairing.value = it }
            scope.launch(Dispatchers.IO) { pairSigner(p, status) }
        }, kind = BtnKind.Line, full = true, enabled = pairing.value == null)
        // A null status shows as "connecting" until pairSigner writes a value.
        pairing.value?.let { p ->
            Text(p.uri, fontFamily = Mono, fontSize = 12.sp)
            Text("Status: ${status.value ?: "connecting"}")
        }
        XMButton("Back", LoginSignerBack, kind = BtnKind.Ghost, full = true)
    }
}

/**
 * Shows the public key for any signed-in account. The secret key is handled only when a local one
 * exists: show toggles the section, authPassed records the device check, and nsec holds the
 * encoded key.
 */
@Composable fun KeysSheet() {
    // With no pubkey the sheet renders nothing at all.
    val pk = Signer.pubkey ?: return
    val npub = remember(pk) { Nip19.npubEncode(pk) }
    val show = remember { mutableStateOf(false) }
    val authPassed = remember { mutableStateOf(false) }
    val nsec = remember { mutableStateOf<String?>(null) }
    // The secret is encoded into state only inside the auth callback, so nsec stays null until the
    // device check passes. A null localSk also leaves it null.
    val requestAuth = rememberRequestAuth { authPassed.value = true; nsec.value = Signer.localSk?.let { Nip19.nsecEncode(it) } }
    // `as? Activity` yields null when the context is not an Activity. The FLAG_SECURE step below
    // then does nothing.
    val activity = LocalContext.current as? Activity
    // No screenshots while the secret key shows.
    if (show.value && nsec.value != null) DisposableEffect(activity) {
        // WindowFlagDisposable is returned as the effect's DisposableEffectResult. It runs when
        // show or nsec turns the condition off, or when the sheet leaves composition.
        activity?.runOnUiThread { activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE) }; WindowFlagDisposable(activity)
    }
    Text("Keys", fontSize = 20.sp)
    Text(npub, fontFamily = Mono, fontSize = 12.sp)
    XMButton("Copy npub", KeysSheetCopyNpub(npub), kind = BtnKind.Line, full = true)
    // Without a local secret key the sheet stops after the npub, so the toggle and Back up key are
    // not shown.
    if (Signer.localSk == null) return
    XMButton(if (show.value) "Hide secret key" else "Show secret key", KeysSheetToggle(show, authPassed, nsec), kind = BtnKind.Line, full = true)
    // The confirm button appears only while the secret is requested and the check has not passed
    // yet.
    if (show.value && !authPassed.value) XMButton("Confirm it's you", KeysSheetRequestAuth(requestAuth), full = true)
    // Even when show is set, the secret text appears only once nsec is non-null, that is, after
    // the device check.
    if (show.value) nsec.value?.let {
        Text(it, fontFamily = Mono, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            XMButton("Copy nsec", KeysSheetCopyNsec(nsec))
            XMButton("Done", KeysSheetClose(show, authPassed, nsec), kind = BtnKind.Ghost)
        }
    }
    XMButton("Back up key", KeysSheetOpenBackup, kind = BtnKind.Line, full = true)
}

@Composable fun BackupExportSheet() {
    val authPassed = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val exported = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val requestAuth = rememberRequestAuth { authPassed.value = true }
    // The document launcher is registered up front. Its callback gets a null uri when the user
    // cancels the file picker.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val payload = exported.value
        // Both the target uri and an exported payload are needed. saving is set before the IO
        // write starts, so Save to file is disabled while it runs.
        if (uri != null && payload != null) { setSaving(saving, true); scope.launch(Dispatchers.IO) { SaveBackupWriter(ctx, uri, payload, saving)() } }
    }
    Text("Back up key", fontSize = 20.sp)
    // The early return hides the password fields and Export until the device check passes.
    // authPassed is remembered, so the check is asked once per stay in composition.
    if (!authPassed.value) { XMButton("Confirm it's you", BackupExportSheetRequestAuth(requestAuth), full = true); return }
    XMField(password.value, "Password", BackupExportSheetSetPassword(password), secret = true)
    XMField(confirm.value, "Confirm password", BackupExportSheetSetConfirm(confirm), secret = true)
    XMButton("Export", BackupExportSheetExport(scope, password, confirm, busy, exported), full = true, enabled = !busy.value)
    // The exported text, Copy and Save appear only after Export has produced a value.
    exported.value?.let {
        Text(it, fontFamily = Mono, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            XMButton("Copy", BackupExportSheetCopy(exported), kind = BtnKind.Line)
            XMButton("Save to file", BackupExportSheetSave(this, saveLauncher), kind = BtnKind.Line, enabled = !saving.value)
        }
    }
}

/**
 * The wipe runs only as the auth callback. Its scope comes from rememberCoroutineScope, so it is
 * tied to this sheet's composition.
 */
@Composable fun DeleteAccountSheet() {
    val requestAuth = rememberRequestAuth(DeleteAccountLaunchWipe(rememberCoroutineScope()))
    Text("Delete account", fontSize = 20.sp)
    Text("Removes your key, wallets and settings from this device. Without a backup the account is lost.")
    XMButton("Back up key first", DeleteAccountOpenKeys, kind = BtnKind.Line, full = true)
    XMButton("Delete from this device", DeleteAccountRequestAuth(requestAuth), full = true)
}

/**
 * Same pattern as account deletion: the clear job runs only after the device check passes.
 */
@Composable fun DeleteWalletsSheet() {
    val requestAuth = rememberRequestAuth(DeleteWalletsLaunchClear(rememberCoroutineScope()))
    Text("Delete wallets", fontSize = 20.sp)
    Text("Disconnects the Lightning and Monero wallets and removes their settings from this device.")
    XMButton("Delete wallet settings", DeleteWalletsRequestAuth(requestAuth), full = true)
}

/**
 * Plain accessors on the state holders, with no checks or side effects. An empty string is stored
 * as is.
 */
internal fun getBackupText(s: MutableState<String>) = s.value
internal fun setBackupText(s: MutableState<String>, v: String) { s.value = v }
internal fun getPassword(s: MutableState<String>) = s.value
internal fun setPassword(s: MutableState<String>, v: String) { s.value = v }
internal fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setSaving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
