/*
 * Compose screens and sheets for media: a shorts feed with tabs and replies, a music list with
 * player controls, a studio that uploads a short or track or installs a game, and sheets for media
 * servers, the play queue and followed tags. Screens keep their data in remembered state, load it
 * on Dispatchers.IO from a LaunchedEffect and write results back so they recompose. Work started
 * by buttons runs in AppScope.launchAccount and switches to Dispatchers.Main before touching state
 * or showing a toast. Player is shared: ShortsScreen pauses it on entry if it was playing, and
 * MusicScreen observes its current track and playing flag.
 */
package com.talrerio.app.ui

import android.provider.OpenableColumns
import androidx.activity.compose.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.Platform
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.Ev
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Player
import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo
import com.talrerio.app.core.ShortV
import com.talrerio.app.core.Track
import com.talrerio.app.core.Webxdc
import com.talrerio.app.core.displayName
import com.talrerio.app.core.parseShort
import com.talrerio.app.core.publishShort
import com.talrerio.app.core.publishTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first value of each pair is compared with S.shortTab and written to it when its pill is
 * tapped. The loading effect branches on the following key.
 */
private val SHORT_TABS = listOf("for" to "For you", "followed" to "Followed", "following" to "Following", "tags" to "Tags")

/** Short videos: the tabs, the followed-tag filter and one page per short, with replies. */
@Composable
fun ShortsScreen() {
    val tab = remember { mutableStateOf(S.shortTab) }
    val list = remember { mutableStateOf<List<ShortV>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val replying = remember { mutableStateOf<String?>(null) }
    // Records whether playback was running before the pause below, so the dispose handler built
    // from it knows the earlier state.
    val wasPlaying = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        wasPlaying.value = Player.playing.value
        if (wasPlaying.value) Player.toggle()
        ShortsDisposeEffect(wasPlaying)
    }
    // Keyed on the tab, tag filter and a snapshot of the followed tags, so changing any of them
    // cancels the running load and starts a new one. toList gives a fresh list that compares by
    // content.
    LaunchedEffect(S.shortTab, S.tagFilter, S.followTags.toList()) {
        // The list keeps its old items while loading, so the Loading text shows only when the list
        // is also empty.
        tab.value = S.shortTab; loading.value = true
        // Read before switching threads so the load uses the filter that started this run.
        val tag = S.tagFilter
        withContext(Dispatchers.IO) {
            // The following tab reads Repo.follows: fetch the newest contact list first.
            if (tab.value == "following") refreshContacts()
            loadShorts(tag, tab, list, loading)
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((t, label) in SHORT_TABS) Pill(label, S.shortTab == t) { S.shortTab = t; S.save() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            XMButton("Manage tags", ShortTagsSheetOpen, kind = BtnKind.Ghost)
            XMButton("Studio", ShortStudioAction, kind = BtnKind.Ghost)
            XMButton("More", ShortDropdownOpen, kind = BtnKind.Ghost)
        }
        // The tag chips appear only on the tags tab, with an All pill first that clears the
        // filter.
        if (S.shortTab == "tags") LazyRow {
            item { Pill("All", S.tagFilter == "All") { TagFilterAction("All") }; Spacer(Modifier.width(6.dp)) }
            items(S.followTags.toList()) { FollowTagChip(it, S.tagFilter == it); Spacer(Modifier.width(6.dp)) }
        }
        when {
            // This when has no else branch: a non-empty list falls through and only the pages
            // below are drawn.
            loading.value && list.value.isEmpty() -> Text("Loading…", Modifier.padding(8.dp))
            list.value.isEmpty() -> Column(Modifier.padding(8.dp)) {
                Text("No shorts yet")
                XMButton("Create a short", ShortCreateAction)
            }
        }
        // Keyed by short id so each page keeps its own remembered reply draft when the list
        // reloads or reorders.
        LazyColumn(Modifier.weight(1f)) { items(list.value, key = { it.id }) { ShortPage(it, replying) } }
    }
}

@Composable
private fun ShortPage(sh: ShortV, replying: MutableState<String?>) {
    // Draft text for this page. replying holds the id of the one short whose reply box is open, so
    // opening another closes this one.
    val text = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(sh.title.ifEmpty { "Untitled" }, fontWeight = FontWeight.SemiBold)
        Text(sh.url, fontSize = 12.sp, color = LocalXM.current.text2, maxLines = 1)
        if (sh.tags.isNotEmpty()) LazyRow { items(sh.tags) { FollowTagChip(it, it in S.followTags); Spacer(Modifier.width(6.dp)) } }
        XMButton("Reply", ShortReplyToggle(sh, replying), kind = BtnKind.Ghost)
        if (replying.value == sh.id) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Your reply") })
            Row {
                // Send stays disabled until the draft has non-blank text.
                XMButton("Send", { sendShortReply(sh, text, replying) }, enabled = text.value.isNotBlank())
                XMButton("Cancel", ShortReplyClear(replying), kind = BtnKind.Ghost)
            }
        }
    }
}

/** A kind-1 reply to [sh], tagged with the short, its author and its kind. */
private fun sendShortReply(sh: ShortV, text: MutableState<String>, replying: MutableState<String?>) {
    // The body is trimmed and captured before launching, so edits made while publishing do not
    // change what is sent.
    val body = text.value.trim()
    AppScope.launchAccount {
        try {
            // The e tag has an empty relay hint and the root marker. Only the publish outcome, the
            // second value, is used.
            val (_, res) = Repo.publishNote(body, listOf(listOf("e", sh.id, "", "root"), listOf("p", sh.pubkey), listOf("k", sh.kind.toString())))
            // A false res.ok is reported as a toast but still clears the draft and closes the box;
            // only an exception keeps them.
            withContext(Dispatchers.Main) { text.value = ""; ShortReplyClear(replying)(); Nav.toast(if (res.ok) "Replied" else "No relay accepted it") }
        } catch (e: Exception) { withContext(Dispatchers.Main) { Nav.toast("Reply failed: ${e.message}") } }
    }
}

/** Tracks: the player bar, the newest track and the list. */
@Composable
fun MusicScreen() {
    val tracks = remember { mutableStateOf<List<Track>>(emptyList()) }
    val authors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val loading = remember { mutableStateOf(true) }
    // collectAsState recomposes the bar whenever the current track or the playing flag changes.
    val cur by Player.current.collectAsState()
    val playing by Player.playing.collectAsState()
    // Runs once per entry into the screen: loadMusic fills tracks, author names and the loading
    // flag off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadMusic(tracks, authors, loading) } }
    val list = tracks.value
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(cur?.let { "Now playing: ${it.title.ifEmpty { "Untitled" }}" } ?: "Nothing playing", Modifier.weight(1f), maxLines = 1)
            if (cur != null) XMButton(if (playing) "Pause" else "Resume", MusicTogglePlayer, kind = BtnKind.Line)
            XMButton("Open queue", MusicOpenQueue, kind = BtnKind.Ghost)
        }
        // The first track in the list is shown as Latest, and it also appears again in the full
        // list below.
        list.firstOrNull()?.let { t ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text("Latest: ${t.title.ifEmpty { "Untitled" }}", fontWeight = FontWeight.SemiBold)
                Text(musicScreenArtist(authors, t), fontSize = 12.sp, color = LocalXM.current.text2)
                if (t.tags.isNotEmpty()) LazyRow(content = TrackTagsRow(t))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    XMButton("Play", EnqueueAndPlay(t))
                    XMButton("Add to queue", EnqueueWithToast(t), kind = BtnKind.Line)
                    XMButton("Zap", ZapOpen(t), kind = BtnKind.Ghost)
                }
            }
        }
        // While loading, the empty message is hidden; once loading is false an empty list shows No
        // tracks yet.
        if (loading.value) Text("Loading…") else if (list.isEmpty()) Text("No tracks yet")
        LazyColumn(Modifier.weight(1f)) {
            // Items are addressed by index, with key and content type taken from the track at that
            // index.
            items(list.size, MusicItemKey({ it.id }, list), MusicItemContentType(MusicItemNullKey, list)) { MusicTrackItem(list, it, cur, playing, authors) }
        }
    }
}

/** Publishing a short or a track to the Blossom servers, or installing a game. */
@Composable
fun StudioScreen(kind: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // k starts from the kind argument but is then owned by the pills, so a later change of kind
    // does not reset it.
    val k = remember { mutableStateOf(kind) }
    val fileName = remember { mutableStateOf("") }
    val fileBytes = remember { mutableStateOf<ByteArray?>(null) }
    val title = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf("") }
    val follows = remember { mutableStateOf<List<Profile>>(emptyList()) }
    val collabs = remember { mutableStateOf(setOf<String>()) }
    val busy = remember { mutableStateOf(false) }
    val resultShort = remember { mutableStateOf<ShortV?>(null) }
    val resultTrack = remember { mutableStateOf<Track?>(null) }
    val resultApp = remember { mutableStateOf<MiniApp?>(null) }
    // Stores the picked file's name and bytes; it is called only from the main thread below.
    val picked = PickFileCallback(fileName, fileBytes)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            try {
                val cr = ctx.contentResolver
                // For content URIs the display name comes from the resolver. Otherwise, or when
                // the query has no row, the last path segment is used, then the literal file.
                val name = (if (uri.scheme == "content") cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } else null) ?: uri.lastPathSegment ?: "file"
                // The whole file is read into memory; a null stream throws and is reported through
                // goFailed like any other error.
                val bytes = cr.openInputStream(uri)!!.use { it.readBytes() }
                withContext(Dispatchers.Main) { picked(name, bytes) }
            } catch (e: Exception) { withContext(Dispatchers.Main) { goFailed(e, busy) } }
        }
    }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadStudioFollows(follows) } }
    // The keys in loadStudioFollows' order: contacts, then locally followed users.
    val keys = remember(follows.value) { (Repo.follows + S.followUsers).distinct().filter { it.matches(Regex("^[0-9a-f]{64}$")) }.take(200) }
    // Everything is copied out of state before launching, so edits during an upload do not affect
    // it. fileBytes is non-null here because the Publish button is enabled only then. Tags split
    // on whitespace or commas, e.g. "a, b  c" gives a, b and c.
    val publish: () -> Unit = {
        val bytes = fileBytes.value!!; val name = fileName.value; val mime = Platform.mimeFor(name); val kd = k.value
        val tl = title.value.trim(); val tg = tags.value.split(Regex("[\\s,]+")).filter { it.isNotBlank() }; val cs = collabs.value.toList()
        busy.value = true
        AppScope.launchAccount {
            try {
                // Any kind other than short or track installs the file as a Webxdc app, with no
                // upload.
                when (kd) {
                    "short" -> {
                        // Shorts go to several servers: the first URL is the main one, and the
                        // rest are passed separately along with the upload's sha256 and size.
                        val up = Repo.blossomUploadMulti(bytes, name, mime)
                        val (ev, res) = publishShort(up.urls.first(), tl, tg, cs, "", mime, up.sha256, up.urls.drop(1), "", up.size.toLong(), 0.0, "")
                        withContext(Dispatchers.Main) { goPublishedShort(parseShort(ev), res, up, Repo.blossomServers().size, busy, resultShort) }
                    }
                    "track" -> {
                        // Tracks use a single-server upload. The Track is built locally from the
                        // signed event, with its t tag values as tags.
                        val up = Repo.blossomUpload(bytes, name, mime)
                        val (ev, res) = publishTrack(tl, up.url, mime, tg)
                        val t = Track(ev.id, ev.pubkey, ev.createdAt, up.url, tl, Ev.tagVals(ev, "t"))
                        withContext(Dispatchers.Main) { goPublishedTrack(t, res, busy, resultTrack) }
                    }
                    else -> { val app = Webxdc.install(name, bytes); withContext(Dispatchers.Main) { goInstalledApp(app, busy, resultApp) } }
                }
            } catch (e: Exception) { withContext(Dispatchers.Main) { goFailed(e, busy) } }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching the kind keeps any file already picked.
            for (x in listOf("short", "track", "game")) Pill(x.replaceFirstChar { it.uppercase() }, k.value == x) { k.value = x }
        }
        XMButton(if (fileName.value.isEmpty()) "Pick file" else "File: ${fileName.value}",
            { launcher.launch(when (k.value) { "short" -> "video/*"; "track" -> "audio/*"; else -> "*/*" }) }, kind = BtnKind.Line, full = true)
        if (k.value != "game") {
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            OutlinedTextField(tags.value, { tags.value = it }, Modifier.fillMaxWidth(), label = { Text("Tags") }, singleLine = true)
        }
        // The collaborator row shows only for shorts and only once the follows have loaded.
        if (k.value == "short" && follows.value.isNotEmpty()) {
            Text("Collaborators", fontSize = 13.sp, color = LocalXM.current.text2)
            LazyRow {
                itemsIndexed(follows.value) { i, p ->
                    val pk = keys.getOrNull(i) ?: return@itemsIndexed
                    // Tapping toggles the key in collabs. Without a display name, the first 8
                    // characters of the key are shown.
                    Pill(displayName(p).ifEmpty { pk.take(8) }, pk in collabs.value) { collabs.value = if (pk in collabs.value) collabs.value - pk else collabs.value + pk }
                    Spacer(Modifier.width(6.dp))
                }
            }
        }
        XMButton(if (busy.value) "Working…" else "Publish", publish, enabled = !busy.value && fileBytes.value != null, full = true)
        (resultShort.value?.title ?: resultTrack.value?.title)?.let { Text("Published: ${it.ifEmpty { "Untitled" }}") }
        // After a game install, a Play button opens the installed app.
        resultApp.value?.let { XMButton("Play", { openMiniApp(it) }, full = true) }
        XMButton("Cancel", StudioBackAction, kind = BtnKind.Ghost, full = true)
    }
}

@Composable
fun BlossomSheet() {
    // Seeded once from the current server list, one per line; later edits stay local until Save.
    val text = remember { mutableStateOf(Repo.blossomServers().joinToString("\n")) }
    Text("Media servers", fontSize = 18.sp)
    OutlinedTextField(getBlossomText(text), BlossomTextSetter(text), Modifier.fillMaxWidth(), label = { Text("Blossom servers, one per line") })
    XMButton("Save", BlossomSaveAction(text), full = true)
}

@Composable
fun QueueSheet() {
    val q by Player.queue.collectAsState()
    Text("Queue", fontSize = 18.sp)
    if (q.isEmpty()) Text("The queue is empty")
    // One button per queued track, in queue order.
    for (t in q) XMButton("Play ${t.title.ifEmpty { "Untitled" }}", QueueSheetPlayAction(t), kind = BtnKind.Line, full = true)
    XMButton("Stop", QueueSheetStopAction, full = true)
}

@Composable
fun TagsSheet() {
    val add = remember { mutableStateOf("") }
    // Snapshot of the followed tags taken on each recomposition, so indices below match this list.
    val tags = S.followTags.toList()
    Text("Followed tags", fontSize = 18.sp)
    OutlinedTextField(add.value, TagInputChange(add), Modifier.fillMaxWidth(), label = { Text("Tag to follow") }, singleLine = true)
    XMButton("Follow", FollowTagAction(add), full = true)
    // Each item draws the tag through ShortTagItem and an Unfollow button bound to that tag.
    LazyRow { items(tags.size) { ShortTagItem(tags)(this, it); XMButton("Unfollow", UnfollowTagAction(tags[it]), kind = BtnKind.Ghost) } }
}

internal fun getBlossomText(s: MutableState<String>) = s.value
internal fun setBlossomText(s: MutableState<String>, v: String) { s.value = v }
/**
 * Falls back to the first 8 characters of the pubkey when no name has loaded for it.
 */
internal fun musicScreenArtist(authors: MutableState<Map<String, String>>, t: Track): String = authors.value[t.pubkey] ?: t.pubkey.take(8)
