/*
 * The app shell for a ready app: it picks the screen for Nav.route, shows the top or back bar only
 * when signed in, and shows section tabs only on a bare section route. Layers are drawn over the
 * content in Box order (dropdown, then sheet, then toast), so each later one covers the earlier.
 * Wallet status is kept as the strings "idle", "ok", "down" or "external", which stateColor maps
 * to colours. A toast clears itself 3.5 s after it appears.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Xmr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The shell: the route's screen or the sections, the top or back bar, the dropdown, the open sheet and the toast. */
@Composable
fun AppContent(ready: Boolean, onBack: () -> Unit, onCloseSheet: () -> Unit) {
    // Nothing is drawn until ready, and the wallet checks below do not start either.
    if (!ready) return
    val sats = remember { mutableStateOf("idle") }
    val xmr = remember { mutableStateOf("idle") }
    // Wallet states are checked at start and again whenever a sheet opens or closes.
    LaunchedEffect(Nav.sheet) {
        withContext(Dispatchers.IO) {
            // No NWC connection shows idle. Otherwise a successful balance call means ok, and any
            // exception means down.
            if (!Nwc.connected()) withContext(Dispatchers.Main, satsIdle(sats))
            else try { Nwc.getBalanceMsats(); withContext(Dispatchers.Main, satsOk(sats)) } catch (_: Exception) { withContext(Dispatchers.Main, satsDown(sats)) }
            // "external" needs no probe. "rpc" is ok only if Xmr.status() returns without
            // throwing. Any other mode, including null, shows idle.
            when (Xmr.mode) {
                "external" -> withContext(Dispatchers.Main, xmrExternal(xmr))
                "rpc" -> try { Xmr.status(); withContext(Dispatchers.Main, xmrOk(xmr)) } catch (_: Exception) { withContext(Dispatchers.Main, xmrDown(xmr)) }
                else -> withContext(Dispatchers.Main) { xmr.value = "idle" }
            }
        }
    }
    val route = Nav.route
    val inSections = route in Nav.SECTIONS && Nav.arg == null // a visited profile (route "profile" with a key) gets the back bar
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Signed out, neither bar is drawn, leaving only the route's screen.
            if (Signer.isSignedIn()) {
                if (inSections) TopBar(sats.value, xmr.value) else BackBar(onBack)
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Route arguments are cast with `as?`. A wrong type falls back to a default (""
                // for search, "short" for studio) or draws nothing (gamerun, channel).
                when (route) {
                    "welcome" -> WelcomeScreen()
                    "create" -> CreateScreen()
                    "loginNsec" -> LoginNsecScreen()
                    "loginSigner" -> LoginSignerScreen()
                    "compose" -> ComposeScreen(Nav.arg as? ReplyTo)
                    "search" -> SearchScreen(Nav.arg as? String ?: "")
                    "studio" -> StudioScreen(Nav.arg as? String ?: "short")
                    "gamerun" -> (Nav.arg as? MiniApp)?.let { GameRunScreen(it) }
                    "channel" -> (Nav.arg as? ChannelData)?.let { ChannelScreen(it) }
                    "profile" -> if (Nav.arg is String) ProfileScreen(Nav.arg as String) else Section(Nav.section)
                    else -> if (inSections) Section(Nav.section)
                }
            }
            // Tabs show only on a bare section route and only when signed in, so a visited profile
            // has none.
            if (inSections && Signer.isSignedIn()) SectionTabs()
        }
        if (Nav.ddOpen) Dropdown()
        Nav.sheet?.let { SheetHost(it, onCloseSheet) }
        // The effect is keyed by serial, so a new toast restarts the 3.5 s timer. The serial is
        // passed on, so clearToast can tell which toast this timer belongs to.
        Nav.toastText?.let { (text, serial) ->
            LaunchedEffect(serial) { delay(3500); Nav.clearToast(serial) }
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 56.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.inverseSurface) {
                Text(text, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
            }
        }
    }
}

@Composable
internal fun Section(name: String) {
    // An unknown name draws nothing. "profile" draws nothing when there is no pubkey.
    when (name) {
        "shorts" -> ShortsScreen()
        "music" -> MusicScreen()
        "apps" -> AppsScreen()
        "chats" -> ChatsScreen()
        "profile" -> Signer.pubkey?.let { ProfileScreen(it) }
    }
}

@Composable
internal fun SectionTabs() {
    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // A tab tap sets the section and saves it right away, so the choice is kept across
        // restarts.
        for (s in Nav.SECTIONS) Pill(s.replaceFirstChar { it.uppercase() }, Nav.section == s) { S.setSection(s); S.save() }
    }
}

@Composable
internal fun TopBar(sats: String, xmr: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(Nav.section.replaceFirstChar { it.uppercase() }, fontSize = 20.sp, modifier = Modifier.weight(1f))
        // Shows connected over total relays. Tapping opens the relay view, as in BackBar.
        Text("Relays ${RelayLive.count}/${RelayLive.total}", Modifier.clickable(onClick = TopBarOpenRelays).padding(6.dp), fontSize = 13.sp)
        Text("⚡ $sats", Modifier.padding(6.dp), fontSize = 13.sp, color = stateColor(sats))
        Canvas(Modifier.size(12.dp), onDraw = CoinMarkDrawer)
        Text("XMR $xmr", Modifier.padding(6.dp), fontSize = 13.sp, color = stateColor(xmr))
        XMButton("Menu", OpenDropdown, kind = BtnKind.Ghost)
    }
}

/**
 * "ok" and "external" share one colour and "down" has its own. Any other value, such as "idle",
 * uses the theme's text2.
 */
@Composable
internal fun stateColor(s: String) = when (s) {
    "ok", "external" -> Color(0xFF3FB950)
    "down" -> Color(0xFFE5534B)
    else -> LocalXM.current.text2
}

@Composable
internal fun BackBar(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        XMButton("Back", onBack, kind = BtnKind.Ghost)
        Spacer(Modifier.weight(1f))
        Text("Relays ${RelayLive.count}/${RelayLive.total}", Modifier.clickable(onClick = BackBarOpenRelays).padding(6.dp), fontSize = 13.sp)
    }
}

@Composable
internal fun Dropdown() {
    // A tap anywhere on the dimmed backdrop closes the dropdown.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { Nav.ddOpen = false }) {
        Surface(Modifier.align(Alignment.TopEnd).padding(12.dp).width(220.dp), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(8.dp)) {
                // Each pair becomes one ghost button, in this order. Some actions are predefined
                // handlers, while others open a sheet by name.
                for ((label, action) in listOf(
                    "Pay sats" to PaySatsSheet, "Receive sats" to ReceiveSatsSheet, "Lightning wallet" to OpenNwcSheet,
                    "Pay XMR" to PayXmrSheet, "Receive XMR" to ReceiveXmrSheet, "Monero wallet" to OpenXmrSheet,
                    "Keys" to { Nav.openSheet(Sheet("keys")) }, "Media servers" to { Nav.openSheet(Sheet("blossom")) },
                    "Delete wallets" to { Nav.openSheet(Sheet("deleteWallets")) }, "Delete account" to { Nav.openSheet(Sheet("deleteAccount")) },
                )) XMButton(label, action, kind = BtnKind.Ghost, full = true)
            }
        }
    }
}

@Composable
internal fun SheetHost(sheet: Sheet, onClose: () -> Unit) {
    // The backdrop tap uses CloseSheetClick, whereas the Close button below calls the onClose
    // passed in.
    Box(Modifier.fillMaxSize().background(Color(0x88000000)).clickable(onClick = CloseSheetClick)) {
        Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 640.dp).clickable(enabled = false) {},
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                SheetContent(sheet)
                Spacer(Modifier.padding(4.dp))
                XMButton("Close", onClose, kind = BtnKind.Ghost, full = true)
            }
        }
    }
}

@Composable
internal fun SheetContent(sheet: Sheet) {
    // kind is read from a Map argument and is used only by pay and receive. "xmr" picks the Monero
    // sheets, and anything else, including a missing kind, picks sats.
    val kind = (sheet.arg as? Map<*, *>)?.get("kind")
    when (sheet.name) {
        "relays" -> RelaysSheet()
        "keys" -> KeysSheet()
        "backupExport" -> BackupExportSheet()
        "deleteAccount" -> DeleteAccountSheet()
        "deleteWallets" -> DeleteWalletsSheet()
        "editProfile" -> EditProfileSheet()
        "author" -> AuthorSheet(sheet.arg as? String ?: "")
        "react" -> ReactSheet(sheet.arg as? String ?: "")
        "blossom" -> BlossomSheet()
        "queue" -> QueueSheet()
        "tags" -> TagsSheet()
        "newGroup" -> NewGroupSheet()
        "editGroup" -> EditGroupSheet(sheet.arg as? String ?: "")
        "newChannel" -> NewChannelSheet(sheet.arg as? String ?: "")
        "chanKey" -> ChanKeySheet(sheet.arg)
        "reqKey" -> ReqKeySheet(sheet.arg)
        "shareKey" -> ShareKeySheet(sheet.arg)
        "feedApp" -> FeedAppSheet(sheet.arg)
        "nwc" -> NwcSheet()
        "zap" -> ZapSheet(sheet.arg)
        "needWallet" -> NeedWalletSheet()
        "xmr" -> XmrSheet()
        "xmrExternal" -> XmrExternalSheet()
        "xap" -> XapSheet(sheet.arg)
        "pay" -> if (kind == "xmr") XmrPaySheet() else SatsPaySheet()
        "receive" -> if (kind == "xmr") XmrReceiveSheet() else SatsReceiveSheet()
    }
}
