/*
 * Group chat screens and sheets. ChatsScreen lists groups and opens the channel given by the saved
 * selection. openChannel saves that selection and records it in shownChannel before navigating, so
 * the selection effect does not open the same channel again. ChannelScreen loads history when no
 * sheet is open and also subscribes for live kind-9 events from now on; both feed one message
 * list, which is de-duplicated before display. The key sheets read and store per-channel keys
 * under Repo.groupChannelId, and accepting a key closes the sheet, which makes ChannelScreen
 * reload.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.ChanDef
import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Group
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import com.talrerio.app.core.displayName
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.core.nowSec
import com.talrerio.app.core.rejectKeyShareFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The channel the app last opened, so the chats screen opens the selection (S.groupId, S.channel) once. */
private var shownChannel = ""

/**
 * The selection is saved before navigation, and shownChannel is set to "gid:channel" so the effect
 * in ChatsScreen sees it as already opened.
 */
private fun openChannel(g: Group, ch: String) {
    S.setGroupId(g.id); S.setChannel(ch); S.save()
    shownChannel = "${g.id}:$ch"
    Nav.go("channel", ChannelData(g, ch))
}

private fun keyArg(gid: String, ch: String) = mapOf("gid" to gid, "ch" to ch)
/**
 * Returns "" when arg is not a Map, the key is missing, or the value is not a String.
 */
private fun argOf(arg: Any?, k: String) = (arg as? Map<*, *>)?.get(k) as? String ?: ""
/**
 * With no cached display name, the first 8 characters of the pubkey stand in.
 */
private fun nameOf(pk: String) = displayName(Repo.cachedProfile(pk)).ifEmpty { pk.take(8) }

@Composable fun ChatsScreen() {
    // Starting from the cached groups means the list shows before the reload finishes.
    val groups = remember { mutableStateOf(Repo.groupsCache) }
    val loading = remember { mutableStateOf(true) }
    // Reloads on entry and whenever a sheet opens or closes (a group made, edited or removed).
    LaunchedEffect(Nav.sheet) { withContext(Dispatchers.IO) { loadGroups(groups, loading) } }
    // Keyed on the group list as well, so a saved selection whose group loads later still opens.
    // For example, with S.groupId "abc" and S.channel "general", it opens once shownChannel
    // differs from "abc:general".
    LaunchedEffect(S.groupId, S.channel, groups.value) {
        val g = groupOf(S.groupId) ?: return@LaunchedEffect
        if (shownChannel != "${g.id}:${S.channel}") openChannel(g, S.channel)
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Groups", fontSize = 18.sp, modifier = Modifier.weight(1f))
            XMButton("Menu", ChatsDdOpenAction, kind = BtnKind.Ghost)
        }
        SocialScreensSingletons.newGroupButton()
        // The empty state tells loading apart from no groups, and offers creation only after
        // loading has finished.
        if (groups.value.isEmpty()) {
            Text(if (loading.value) "Loading…" else "No groups yet", Modifier.padding(vertical = 12.dp), color = LocalXM.current.text2)
            if (!loading.value) XMButton("Create a group", OpenNewGroupSheet, kind = BtnKind.Line, full = true)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(groups.value, key = { it.id }) { g ->
                Row(Modifier.fillMaxWidth().clickable { openChannel(g, "general") }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(g.name, 40.dp, MaterialTheme.colorScheme.primary)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(g.name)
                        if (g.about.isNotEmpty()) Text(g.about, fontSize = 12.sp, color = LocalXM.current.text2)
                    }
                }
            }
        }
    }
}

@Composable fun ChannelScreen(data: ChannelData) {
    val g = data.group
    val ch = data.channel
    // State keyed on data resets when another channel is opened. sending is not keyed, so a send
    // still running stays marked.
    val msgs = remember(data) { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val fullyLocked = remember(data) { mutableStateOf(false) }
    val loading = remember(data) { mutableStateOf(true) }
    val input = remember(data) { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    // Reloaded when a sheet closes: a key accepted or the channel locked changes what can be read.
    LaunchedEffect(data, Nav.sheet == null) {
        // History loads only while no sheet is open; closing a sheet flips the key and loads
        // again.
        if (Nav.sheet == null) withContext(Dispatchers.IO) { loadChannelHistory(g, ch, msgs, fullyLocked, loading) }
    }
    // LiveCtx is set before subscribing. The subscription starts at nowSec(), so older messages
    // come only from the history load.
    LaunchedEffect(data) {
        LiveCtx.group = g; LiveCtx.channel = ch
        // Matches kind 9 events tagged h with the group's d value and c with this channel id.
        val f = nostrFilter(kinds = listOf(9), tags = mapOf("h" to listOf(g.d), "c" to listOf(ch)), since = nowSec())
        // The group's own relays are used, or Repo.groupRelays() when the group lists none.
        LiveSub.set(RelayPool.subscribe(listOf(f), g.relays.ifEmpty { Repo.groupRelays() }, ChannelEventHandler(g, ch, msgs, fullyLocked)))
    }
    DisposableEffect(data, effect = ChannelScreenDisposeEffect)
    // A new channel or a removed group moves the selection: the chats screen then opens what is selected.
    LaunchedEffect(S.groupId, S.channel) { if (S.groupId != g.id || S.channel != ch) Nav.back() }
    // The handler filters repeats of live events, but history and sent messages can also add one,
    // so the list is de-duplicated again by ChannelMsgKey.
    val shown = msgs.value.distinctBy(ChannelMsgKey)
    // Keyed on the count, so any added message scrolls to the last one. An empty list does not
    // scroll.
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) list.scrollToItem(shown.size - 1) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Text("#$ch · ${g.name}", fontSize = 18.sp)
        g.channels.firstOrNull { it.id == ch }?.topic?.takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 12.sp, color = LocalXM.current.text2) }
        Row {
            XMButton("Groups", ChannelBackAction, kind = BtnKind.Ghost)
            XMButton("Edit group", { Nav.openSheet(Sheet("editGroup", g.id)) }, kind = BtnKind.Ghost)
            XMButton("Key", { Nav.openSheet(Sheet("chanKey", keyArg(g.id, ch))) }, kind = BtnKind.Ghost)
            XMButton("App", ChannelFeedAppSheetAction, kind = BtnKind.Ghost)
            XMButton("Relays", ChannelRelaysSheetAction, kind = BtnKind.Ghost)
            XMButton("Menu", ChannelDdOpenAction, kind = BtnKind.Ghost)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching channels steps back first, then opens the other channel with the freshest
            // copy of the group, falling back to g if groupOf finds nothing.
            for (c in g.channels) Pill("#${c.id}", c.id == ch) { if (c.id != ch) { Nav.back(); openChannel(groupOf(g.id) ?: g, c.id) } }
            Pill("+ Channel", false) { Nav.openSheet(Sheet("newChannel", g.id)) }
        }
        // The item renderer is rebuilt only when the displayed list changes.
        val item = remember(shown) { ChannelMsgItem(shown, g, ch) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            items(shown.size, key = { ChannelMsgKey(shown[it]) }, contentType = ChannelItemContentType(ChannelItemsDefaultContentType, shown)) { item(this, it) }
        }
        if (loading.value && shown.isEmpty()) Text("Loading…", color = LocalXM.current.text2)
        // The lock banner shows only while fullyLocked is true, meaning no readable message has
        // arrived.
        if (fullyLocked.value) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🔒 This channel is locked and you have no key.", Modifier.weight(1f), fontSize = 13.sp)
            XMButton("Ask for key", ChanKeyOpenReqKey(g.id, ch), kind = BtnKind.Line)
        }
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), label = { Text("Message") })
            XMButton("Send", {
                val text = input.value.trim()
                // Blank input after trimming does nothing, and sending is not set.
                if (text.isNotEmpty()) {
                    sending.value = true
                    scope.launch(Dispatchers.IO) {
                        try {
                            // Whether to encrypt is decided at send time from whether this device
                            // holds a key for the channel.
                            val locked = Repo.getGroupKey(Repo.groupChannelId(g, ch)).isNotEmpty()
                            val (ev, res) = Repo.sendGroupMessage(g, ch, text, locked)
                            // A send no relay accepted is reported as a failure, and the input
                            // keeps its text.
                            if (!res.ok) throw IllegalStateException("No relay accepted it")
                            val m = ev.toChatMsg(g, ch)
                            // The input is cleared only on success, and the sent event is added
                            // through SendMessage without waiting for the relay echo.
                            withContext(Dispatchers.Main) { sending.value = false; input.value = ""; SendMessage(m, msgs) }
                        } catch (e: Exception) { withContext(Dispatchers.Main) { sending.value = false; reportSendFailure(e) } }
                    }
                }
            }, Modifier.padding(start = 6.dp), enabled = !sending.value)
        }
    }
}

/**
 * The button label and its enabled state both follow busy.
 */
@Composable fun NewGroupSheet() {
    val name = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SheetTitle("New group")
    XMField(name.value, "Name", GroupNameInput(name))
    XMField(about.value, "About", GroupAboutInput(about))
    XMButton(if (busy.value) "Creating…" else "Create", CreateGroupClick(scope, name, busy, about), Modifier.padding(top = 8.dp), full = true, enabled = !busy.value)
}

/**
 * An unknown gid shows an empty sheet. The fields are filled from g once; a later change to the
 * group does not reset them while the sheet stays open.
 */
@Composable fun EditGroupSheet(gid: String) {
    val g = groupOf(gid) ?: return
    val name = remember { mutableStateOf(g.name) }
    val about = remember { mutableStateOf(g.about) }
    val pic = remember { mutableStateOf(g.picture) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SheetTitle("Edit group")
    XMField(name.value, "Name", GroupNameChange(name))
    XMField(about.value, "About", GroupAboutChange(about))
    XMField(pic.value, "Picture URL", GroupPicChange(pic))
    XMButton(if (busy.value) "Saving…" else "Save", GroupSaveClick(scope, busy, g, name, about, pic), Modifier.padding(top = 8.dp), full = true, enabled = !busy.value)
    XMButton("Remove", GroupRemoveClick(gid), kind = BtnKind.Line, full = true)
}

/**
 * The channel is made by ChannelCreate from the id, topic and lock choice. The button has no busy
 * state.
 */
@Composable fun NewChannelSheet(gid: String) {
    val id = remember { mutableStateOf("") }
    val topic = remember { mutableStateOf("") }
    val locked = remember { mutableStateOf(false) }
    SheetTitle("New channel")
    XMField(id.value, "Channel id", ChannelIdFilter(id))
    XMField(topic.value, "Topic", ChannelTopicInput(topic))
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Pill("Locked", locked.value, ChannelLockToggle(locked))
        Text("  Only members with the key can read it", fontSize = 12.sp, color = LocalXM.current.text2)
    }
    XMButton("Create channel", ChannelCreate(gid, id, topic, locked), full = true)
}

/**
 * With no stored key the sheet offers to lock the channel or ask for its key. With a key it offers
 * copy and share. Pending shares for any channel are listed below in either case.
 */
@Composable fun ChanKeySheet(arg: Any?) {
    val gid = argOf(arg, "gid")
    val ch = argOf(arg, "ch")
    val g = groupOf(gid) ?: return
    val key = Repo.getGroupKey(Repo.groupChannelId(g, ch))
    val pending = remember { mutableStateOf<List<Repo.PendingKeyShare>>(emptyList()) }
    // Pending shares are fetched once per opening of the sheet. Any failure gives an empty list.
    LaunchedEffect(Unit) { pending.value = withContext(Dispatchers.IO) { try { Repo.collectKeyShares() } catch (_: Exception) { emptyList() } } }
    SheetTitle("Key of #$ch")
    if (key.isEmpty()) {
        Text("This channel has no key on this device.", color = LocalXM.current.text2)
        XMButton("Lock channel", ChanKeyLockChannel(g, ch), full = true)
        XMButton("Ask for key", ChanKeyOpenReqKey(gid, ch), kind = BtnKind.Line, full = true)
    } else {
        Text("Messages here are encrypted with the channel key.", color = LocalXM.current.text2)
        XMButton("Copy key", ChanKeyCopyKey(key), kind = BtnKind.Line, full = true)
        XMButton("Share key", { Nav.openSheet(Sheet("shareKey", keyArg(gid, ch))) }, full = true)
    }
    if (pending.value.isNotEmpty()) Text("Keys shared with you", Modifier.padding(top = 10.dp), fontSize = 15.sp)
    for (s in pending.value) Row(verticalAlignment = Alignment.CenterVertically) {
        Text("#${s.channel} · ${groupOf(s.groupId)?.name ?: s.groupId.take(8)} from ${nameOf(s.from)}", Modifier.weight(1f), fontSize = 13.sp)
        XMButton("Accept", {
            val sg = groupOf(s.groupId)
            if (sg == null) Nav.toast("Unknown group") else {
                // The key is stored under the shared channel id and the channel is added locally.
                // The sheet then closes, which makes ChannelScreen reload.
                Repo.setGroupKey(Repo.groupChannelId(sg, s.channel), s.key)
                Repo.addLocalChannel(sg.id, ChanDef(s.channel))
                Nav.closeSheet()
                Nav.toast("Key accepted")
            }
        }, kind = BtnKind.Line)
        // Reject only removes matching entries from this list on screen.
        XMButton("Reject", { pending.value = pending.value.filterNot(rejectKeyShareFilter(s.channel)) }, kind = BtnKind.Ghost)
    }
}

@Composable fun ReqKeySheet(arg: Any?) {
    val ch = argOf(arg, "ch")
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // RequestKeyAction toasts only on failure: a request that ends without a new toast was posted.
    val toastAt = remember { mutableStateOf(-1) }
    // Runs when busy changes back to false after a click. For example, if the toast serial was 4
    // at click time, a failure toast with serial 5 skips ReqKeyPosted, while serial 4 or no toast
    // runs it.
    LaunchedEffect(busy.value) {
        if (!busy.value && toastAt.value >= 0) {
            if (Nav.toastText == null || Nav.toastText?.second == toastAt.value) ReqKeyPosted(busy)()
            toastAt.value = -1
        }
    }
    SheetTitle("Ask for the key of #$ch")
    Text("Posts a request in the channel; a member with the key can share it with you.", color = LocalXM.current.text2)
    XMButton(if (busy.value) "Posting…" else "Request key", {
        // The current toast serial is recorded before the request, or 0 when no toast is showing;
        // -1 means no request is being tracked.
        toastAt.value = Nav.toastText?.second ?: 0
        RequestKeyAction(groupOf(argOf(arg, "gid")), scope, busy, ch)()
    }, Modifier.padding(top = 8.dp), full = true, enabled = !busy.value)
}

@Composable fun ShareKeySheet(arg: Any?) {
    val ch = argOf(arg, "ch")
    // An unknown group shows an empty sheet.
    val g = groupOf(argOf(arg, "gid")) ?: return
    val member = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SheetTitle("Share the key of #$ch")
    XMField(member.value, "Member npub or hex", ShareKeyMemberChange(member))
    XMButton(if (busy.value) "Sharing…" else "Share key", ShareKeyAction(scope, member, busy, g, ch), Modifier.padding(top = 8.dp), full = true, enabled = !busy.value)
}

/**
 * The user's own messages are aligned to the end and use primaryContainer. Others are aligned to
 * the start and use surfaceVariant.
 */
@Composable fun MsgBubble(msg: ChatMsg, group: Group, channel: String) {
    val mine = msg.pubkey == Signer.pubkey
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(nameOf(msg.pubkey), fontSize = 11.sp, color = LocalXM.current.text2)
        Surface(shape = RoundedCornerShape(12.dp), color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(msg.text)
                // A message carrying an app card adds its title, with "Shared app" when the title
                // is empty, an optional note and an open button.
                msg.card?.let { c ->
                    Text(c.title.ifEmpty { "Shared app" }, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
                    if (c.note.isNotEmpty()) Text(c.note, fontSize = 12.sp, color = LocalXM.current.text2)
                    // Launched in AppScope rather than a composition scope, so it is not tied to
                    // this bubble.
                    XMButton("Open app", { AppScope.launch { shareCardToChat(c) } }, kind = BtnKind.Line)
                }
            }
        }
    }
}
