/*
 * Draws the social screens and sheets: a profile with its notes, writing a note or reply with an
 * attachment, tag search, profile editing, the author sheet, reactions, and the note card they
 * share. Screens keep their data in remembered MutableState, mostly keyed on their input so that a
 * new pubkey or query starts fresh. They fill that state from LaunchedEffect blocks on the IO
 * dispatcher, through loader functions or Repo. Button handlers are action objects built from ids
 * and the state holders they need. NoteCard turns tags and links into tappable text, and nameOf
 * supplies the names shown.
 */
package com.talrerio.app.ui

import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.Image
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.EmojiPack
import com.talrerio.app.core.Nip19
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import com.talrerio.app.core.displayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The name to show for [pk]: its profile's name, else the start of its npub. */
internal fun nameOf(pk: String, p: Profile?) = displayName(p).ifEmpty { runCatching { Nip19.npubEncode(pk).take(16) + "…" }.getOrDefault(pk.take(12)) }

/** A profile, own or another's: header, actions and the author's notes. */
@Composable fun ProfileScreen(pk: String) {
    // The state is keyed on pk, so opening another profile drops the previous profile and notes.
    val profile = remember(pk) { mutableStateOf<Profile?>(null) }
    val notes = remember(pk) { mutableStateOf<List<NostrEvent>>(emptyList()) }
    val loading = remember(pk) { mutableStateOf(true) }
    // The effect restarts when pk changes. loadProfile runs on IO and receives all three holders.
    LaunchedEffect(pk) { withContext(Dispatchers.IO) { loadProfile(pk, profile, notes, loading) } }
    val own = pk == Signer.pubkey
    // On your own profile Me.profile wins, so updates from Me.refresh show here. Otherwise, or
    // while Me.profile is null, the loaded profile is used.
    val p = (if (own) Me.profile else null) ?: profile.value
    // ProfileNoteItem returns the row renderer, which is called below with the lazy item scope and
    // the row index.
    val card = ProfileNoteItem(notes.value, pk, profile)
    val picture = remember(pk) { mutableStateOf<android.graphics.Bitmap?>(null) }
    // The effect is keyed on the picture URL, so the bitmap is fetched again only when the URL
    // changes. An empty URL or a failed fetch stores null, and the header then shows AppIcon.
    LaunchedEffect(p?.picture) { picture.value = p?.picture?.takeIf { it.isNotEmpty() }?.let { runCatching { fetchAsyncBitmap(it) }.getOrNull() } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                picture.value?.let { Image(it.asImageBitmap(), "Picture", Modifier.size(48.dp).clip(CircleShape)) }
                    ?: AppIcon(nameOf(pk, p), 48.dp, MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Text(nameOf(pk, p), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            // The condition is true only when p is non-null and its about is non-empty, which
            // makes p!! hold.
            if (!p?.about.isNullOrEmpty()) Text(p!!.about, Modifier.padding(vertical = 6.dp), color = LocalXM.current.text2)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (own) {
                    XMButton("Edit profile", EditProfileAction, kind = BtnKind.Line)
                    XMButton("New note", ComposeNavAction, kind = BtnKind.Line)
                } else {
                    XMButton("Follow", FollowAction(pk))
                    XMButton("Zap", ZapUserAction(pk), kind = BtnKind.Line)
                    XMButton("XMR", XapUserAction(pk), kind = BtnKind.Line)
                }
                XMButton("Copy npub", CopyNpubAction(pk), kind = BtnKind.Ghost)
            }
            Spacer(Modifier.padding(4.dp))
            if (loading.value) Text("Loading…") else if (notes.value.isEmpty()) Text("No notes yet", color = LocalXM.current.text2)
        }
        // Keys come from NoteIdSelector, so rows keep their identity when the list is replaced.
        items(notes.value.size, key = { NoteIdSelector(notes.value[it]) }) { card(this, it) }
    }
}

/** New note or reply, with an optional attachment uploaded to the media servers. */
@Composable fun ComposeScreen(replyTo: ReplyTo?) {
    val ctx = LocalContext.current
    val body = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val fileName = remember { mutableStateOf("") }
    val fileBytes = remember { mutableStateOf<ByteArray?>(null) }
    val target = remember { mutableStateOf<NostrEvent?>(null) }
    // The note being answered is loaded only for replies, and loaded again whenever replyTo
    // changes.
    if (replyTo != null) LaunchedEffect(replyTo) { withContext(Dispatchers.IO) { loadTarget(replyTo, target) } }
    // The picker returns a content URI, or null on cancel. The file is read in a coroutine on
    // AppScope, and the results are handed back on Main.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) AppScope.launch {
            try {
                // The name comes from the provider's display-name column. If the query fails or
                // the cursor is empty, it falls back to the URI's last path segment, then to
                // attach.
                val name = runCatching { ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull()
                    ?: uri.lastPathSegment ?: "attach"
                // The whole file is read into memory. A null stream is turned into an exception,
                // so the catch below reports it as a toast.
                val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("Could not read the file")
                withContext(Dispatchers.Main) { PickFileCallback(fileName, fileBytes)(name, bytes) }
            } catch (e: Exception) { withContext(Dispatchers.Main) { Nav.toast("Attach failed: ${e.message}") } }
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        if (replyTo != null) target.value.let { t ->
            Text(if (t == null) "Loading the note…" else "Replying to ${nameOf(t.pubkey, Repo.cachedProfile(t.pubkey))}: ${t.content}",
                Modifier.padding(bottom = 8.dp), color = LocalXM.current.text2, maxLines = 3)
        }
        OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 4)
        if (fileBytes.value != null) Text("Attached: ${fileName.value}", Modifier.padding(vertical = 6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            XMButton("Attach", { pick.launch("*/*") }, kind = BtnKind.Line, enabled = !busy.value)
            // busy is set before the coroutine starts, which disables Post at once and stops a
            // second tap from starting another publish. Post also needs non-blank text or an
            // attachment.
            XMButton(if (busy.value) "Posting…" else "Post", {
                busy.value = true
                AppScope.launchAccount { publish(replyTo, fileBytes, fileName, body, busy) }
            }, enabled = !busy.value && (body.value.isNotBlank() || fileBytes.value != null))
        }
    }
}

/** The notes tagged [query] (kind 1 with a t tag). */
@Composable fun SearchScreen(query: String) {
    // null means the search is still loading; an empty list means nothing was found or the fetch
    // failed.
    val notes = remember(query) { mutableStateOf<List<NostrEvent>?>(null) }
    LaunchedEffect(query) {
        val found = withContext(Dispatchers.IO) {
            // Found notes are cached by id in ViewCache, and their authors' profiles are fetched
            // before display. An exception from either call gives an empty result, so a failed
            // profile fetch also hides the notes.
            try { Repo.fetchTagNotes(query).also { l -> l.forEach { ViewCache.notesById[it.id] = it }; Repo.fetchProfiles(l.map { it.pubkey }) } } catch (_: Exception) { emptyList() }
        }
        notes.value = found
    }
    val list = notes.value.orEmpty()
    // The results mix authors, so the renderer gets no author key and a profile holder of its own.
    val card = ProfileNoteItem(list, "", remember { mutableStateOf<Profile?>(null) })
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item {
            Text("#$query", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 8.dp))
            if (notes.value == null) Text("Loading…") else if (list.isEmpty()) Text("No notes tagged #$query", color = LocalXM.current.text2)
        }
        items(list.size, key = { NoteIdSelector(list[it]) }) { card(this, it) }
    }
}

@Composable fun EditProfileSheet() {
    // The cached profile is read once and its fields seed the editors. Later changes to the cache
    // do not reach them.
    val p = remember { Repo.cachedProfile(Signer.pubkey ?: "") }
    val name = remember { mutableStateOf(p.name) }
    val about = remember { mutableStateOf(p.about) }
    val pic = remember { mutableStateOf(p.picture) }
    val banner = remember { mutableStateOf(p.banner) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text("Edit profile", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(name.value, EditProfileNameChanged(name), Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
    OutlinedTextField(about.value, EditProfileAboutChanged(about), Modifier.fillMaxWidth(), label = { Text("About") })
    OutlinedTextField(pic.value, EditProfilePicChanged(pic), Modifier.fillMaxWidth(), label = { Text("Picture URL") }, singleLine = true)
    OutlinedTextField(banner.value, EditProfileBannerChange(banner), Modifier.fillMaxWidth(), label = { Text("Banner URL") }, singleLine = true)
    Spacer(Modifier.padding(4.dp))
    // The save action gets every field holder, plus busy and the composition's coroutine scope.
    XMButton(if (busy.value) "Saving…" else "Save", EditProfileSaveClick(scope, busy, name, about, pic, banner), full = true, enabled = !busy.value)
}

@Composable fun AuthorSheet(pk: String) {
    val profile = remember(pk) { mutableStateOf<Profile?>(null) }
    // The profile is fetched on IO each time pk changes, and the title shows Loading… until it
    // arrives.
    LaunchedEffect(pk) { withContext(Dispatchers.IO) { authorSheetFetch(pk, profile) } }
    val p = profile.value
    Text(if (p == null) "Loading…" else nameOf(pk, p), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    if (!p?.about.isNullOrEmpty()) Text(p!!.about, Modifier.padding(vertical = 6.dp), color = LocalXM.current.text2)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        XMButton("Visit profile", AuthorSheetVisit(pk))
        XMButton("Follow", AuthorSheetFollow(pk), kind = BtnKind.Line)
        XMButton("Zap", AuthorSheetZap(pk), kind = BtnKind.Line)
        XMButton("XMR", AuthorSheetXap(pk), kind = BtnKind.Line)
    }
}

/** Reactions: quick emoji, recent ones, my packs' custom emoji, or custom text. */
@Composable fun ReactSheet(eid: String) {
    val packs = remember { mutableStateOf<List<EmojiPack>>(emptyList()) }
    val custom = remember { mutableStateOf("") }
    // Recent emoji are read once, when the sheet enters composition.
    val recent = remember { Repo.recentEmoji() }
    // Packs load for the signed-in key. ReactSheetLoad returns a function, which is called here on
    // IO.
    LaunchedEffect(eid) { withContext(Dispatchers.IO) { ReactSheetLoad(Signer.pubkey ?: "", packs)() } }
    Text("React", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    // Each quick reaction is passed as its string, together with the note id, to
    // ReactSendEidAction.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { for (q in listOf("+", "❤️", "🔥", "😂")) Pill(q, false, ReactSendEidAction(eid, q)) }
    if (recent.isNotEmpty()) {
        Text("Recent", Modifier.padding(top = 8.dp), color = LocalXM.current.text2)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { for (r in recent) Pill(r.t, false, ReactSendRecentAction(eid, r)) }
    }
    for (pack in packs.value) {
        Text(pack.title, Modifier.padding(top = 8.dp), color = LocalXM.current.text2)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each custom emoji is a bordered cell. clickable comes before padding, so the padding
            // is inside the tap area.
            for (er in pack.refs) Column(Modifier.border(Sizes.Hairline, LocalXM.current.border, RoundedCornerShape(8.dp)).clickable(onClick = ReactSendEmojiRefAction(eid, er)).padding(6.dp)) { ReactEmojiLabel(er)() }
        }
    }
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(custom.value, ReactSetCustomAction(custom), Modifier.weight(1f), label = { Text("Custom") }, singleLine = true)
        XMButton("Send", ReactSendCustomAction(eid, custom))
    }
}

/** One note: author, text with tappable #tags and links, and the note actions. */
@Composable fun NoteCard(e: NostrEvent, p: Profile?, compact: Boolean, onReply: () -> Unit, onReact: () -> Unit, onRepost: () -> Unit, onZap: () -> Unit, onXap: () -> Unit, onAuthor: () -> Unit, onTag: (String) -> Unit, onLink: (String) -> Unit) {
    val link = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary))
    val text = buildAnnotatedString {
        // at marks the end of the last match. Plain text between matches is appended as is, each
        // match is added as a clickable link, and the rest is appended after the loop. For "hi
        // #nostr x" that gives "hi ", the link #nostr, then " x".
        var at = 0
        for (m in Regex("#\\w+|https?://\\S+").findAll(e.content)) {
            append(e.content.substring(at, m.range.first)); at = m.range.last + 1
            // The first character tells a tag from a link. A tag reaches onTag without its #, for
            // example nostr.
            withLink(LinkAnnotation.Clickable(m.value, link) { if (m.value[0] == '#') onTag(m.value.drop(1)) else onLink(m.value) }) { append(m.value) }
        }
        append(e.content.substring(at))
    }
    Column(Modifier.fillMaxWidth().border(Sizes.Hairline, LocalXM.current.border, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Row(Modifier.clickable(onClick = onAuthor), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(nameOf(e.pubkey, p), 28.dp, MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(nameOf(e.pubkey, p), fontWeight = FontWeight.SemiBold)
        }
        // Compact cards clamp the text to three lines.
        Text(text, Modifier.padding(vertical = 6.dp), maxLines = if (compact) 3 else Int.MAX_VALUE)
        Row {
            // The five actions all render as ghost buttons, in this order.
            for ((label, action) in listOf("Reply" to onReply, "React" to onReact, "Repost" to onRepost, "Zap" to onZap, "XMR" to onXap))
                XMButton(label, action, kind = BtnKind.Ghost)
        }
    }
}
/**
 * These are plain accessors over the edit-profile state holders, for code that is given the
 * holders rather than their values.
 */
internal fun setEditProfileBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun getEditProfileName(s: MutableState<String>) = s.value
internal fun getEditProfileAbout(s: MutableState<String>) = s.value
internal fun getEditProfilePicture(s: MutableState<String>) = s.value
internal fun getEditProfileBanner(s: MutableState<String>) = s.value
internal fun setEditProfileBanner(s: MutableState<String>, v: String) { s.value = v }
