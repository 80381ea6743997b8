/*
 * Tests the media paths: Blossom server settings and uploads, studio publishing of shorts and
 * tracks, the followed-accounts and followed-tag short feeds, music playback with its queue, and
 * the reporting of studio failures. signIn waits for the welcome route and then creates a local
 * key. pick answers the studio's file picker through Robolectric's activity shadow with a temp
 * file Uri. query reads our own events of one kind back from RelayPool's relays, so each test
 * checks what was actually published and not only the toasts shown.
 */
package com.talrerio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talrerio.app.core.BlossomRepo
import com.talrerio.app.core.Ev
import com.talrerio.app.core.Hex
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Player
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Sha
import com.talrerio.app.core.Signer
import com.talrerio.app.core.UnsignedEvent
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.core.nowSec
import com.talrerio.app.core.publishShort
import com.talrerio.app.core.random32
import com.talrerio.app.ui.Acts
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.S
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private fun ComposeUiTest.signIn() {
        // The local key is created only after the welcome route is up, inside runOnIdle, so Signer
        // and Nav change while the UI is idle.
        waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
        runOnIdle { Signer.createLocal(); Nav.reset("shorts") }
        waitText("For you")
    }

    /** Answers the studio's file picker with a file:// Uri holding [bytes]. */
    private fun ComposeUiTest.pick(act: MainActivity, name: String, bytes: ByteArray) {
        // Each call gets its own temp directory, so repeated names never collide.
        val f = File(Files.createTempDirectory("pick").toFile(), name).apply { writeBytes(bytes) }
        onNodeWithText("Pick file").performClick()
        // Lets the click's start-for-result request be recorded before the shadow is asked for it.
        waitForIdle()
        val req = shadowOf(act).nextStartedActivityForResult
        // Replies as the system picker would, with RESULT_OK and the file's Uri as the intent
        // data.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("File: $name")
    }

    private fun query(kind: Int, tags: Map<String, List<String>> = emptyMap()): List<NostrEvent> = runBlocking {
        // Filters by Signer.pubkey, so it needs a signed-in account; each relay query waits up to
        // 5000 ms.
        RelayPool.queryOne(nostrFilter(kinds = listOf(kind), authors = listOf(Signer.pubkey!!), tags = tags), RelayPool.relays, 5000)
    }

    /**
     * Substring match over every node; unlike onNodeWithText, it returns false instead of failing
     * when nothing or several nodes match.
     */
    private fun ComposeUiTest.shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun savesBlossomServers() = appTest {
        signIn()
        val (b1, b2) = Servers["blossom1"] to Servers["blossom2"]
        fun save(text: String) {
            onNodeWithText("Menu").performClick()
            onNodeWithText("Media servers").performClick()
            onNodeWithText("Blossom servers, one per line").apply { performTextClearance(); performTextInput(text) }
            onNodeWithText("Save").performClick()
        }
        // The middle line is not kept; the saved list holds the two real servers in their entered
        // order.
        save("$b1\n127.0.0.1:7\n$b2")
        waitToast("Blossom servers saved")
        assertEquals(listOf(b1, b2), Repo.blossomServers())
        // A list left with no usable server is refused, and the earlier list stays in place.
        save("127.0.0.1:7")
        waitToast("Keep at least one server")
        assertEquals(listOf(b1, b2), Repo.blossomServers())
        // A list still kept as a string set is read and migrated.
        RuntimeEnvironment.getApplication().getSharedPreferences("xm-arcade", 0).edit().putStringSet("xm.blossom.v1", setOf(b2)).commit()
        assertEquals(listOf(b2), Repo.blossomServers())
        // An upload answered with an empty 204 succeeds; the blob's address is the server's own.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { it.sendResponseHeaders(204, -1); it.close() }; start() }
        val s = "http://127.0.0.1:${empty.address.port}"
        // With no descriptor in the reply, put builds the address from the server base and the
        // "abc" argument.
        assertEquals("$s/abc", runBlocking { BlossomRepo.put(s, byteArrayOf(1), "", "abc", "a") })
        empty.stop(0)
    }

    @Test fun studioShortGoesToBothServersAndTakesReplies() = appTest { act ->
        signIn()
        val (b1, b2) = Servers["blossom1"] to Servers["blossom2"]
        // Two servers, so a full publish reports 2/2 mirrors.
        Repo.setBlossomServers(listOf(b1, b2))
        onNodeWithText("Studio").performClick()
        // An MP4 ftyp box header followed by 3000 patterned filler bytes.
        val bytes = byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(3000) { (it * 7).toByte() }
        pick(act, "wave.mp4", bytes)
        onNodeWithText("Title").performTextInput("Wave")
        // The tag is entered as "#Surf" and must be stored as "surf", lowercase and without the
        // '#'.
        onNodeWithText("Tags").performTextInput("#Surf")
        onNodeWithText("Publish").performClick()
        waitToast("Short published (2/2 mirrors)", 30_000)
        val sha = Hex.encode(Sha.sha256(bytes))
        // single() also asserts that exactly one kind-22 event exists for this author.
        val ev = query(22).single()
        assertEquals("$b1/$sha", Ev.tagVal(ev, "url"))
        assertEquals(listOf("surf"), Ev.tagVals(ev, "t"))
        // The imeta tag must hold the hash, byte size, MIME type, and the second server's copy as
        // fallback.
        assertTrue(ev.tags.first { it[0] == "imeta" }.containsAll(listOf("x $sha", "size ${bytes.size}", "m video/mp4", "fallback $b2/$sha")))
        // Fetches straight from the second server, proving the mirror holds identical bytes.
        assertArrayEquals(bytes, URL("$b2/$sha").readBytes())
        onNodeWithText("Cancel").performClick()
        waitText("Wave")
        // "Followed" lists just the accounts followed from the author sheet (me and one of two others), then a reply to mine.
        val (kai, _) = listOf("Kai swell", "Lou street").map { t ->
            Ev.finalize(UnsignedEvent(22, t, listOf(listOf("url", "${Servers["blossom1"]}/$t")), nowSec() - 60), random32())
                .also { runBlocking { RelayPool.publish(it, RelayPool.relays) } }.pubkey
        }
        // Follows from the author sheet and waits for S.followUsers to hold the key before
        // closing, so the next follow starts from a settled state.
        for (pk in listOf(Signer.pubkey!!, kai)) {
            runOnIdle { Acts.openAuthor(pk) }
            onNodeWithText("Follow").performClick()
            waitUntil(timeoutMillis = 15_000) { pk in S.followUsers }
            runOnIdle { Nav.closeSheet() }
        }
        onNodeWithText("Followed").performClick()
        waitUntil(timeoutMillis = 15_000) { S.shortTab == "followed" && shown("Kai swell") && onAllNodesWithText("Reply").fetchSemanticsNodes().size == 2 }
        // The first Reply is tapped; the e-tag query below confirms it answered our own short.
        onAllNodesWithText("Reply")[0].performClick()
        onNodeWithText("Your reply").performTextInput("Nice wave")
        onNodeWithText("Send").performClick()
        waitToast("Replied")
        // The reply is kind 1, linked by an e tag to the short's id, with a p tag for the author
        // and a k tag holding the replied kind "22".
        val reply = query(1, mapOf("e" to listOf(ev.id))).single()
        assertEquals("Nice wave", reply.content)
        assertEquals(listOf(ev.pubkey), Ev.tagVals(reply, "p"))
        assertEquals(listOf("22"), Ev.tagVals(reply, "k"))
    }.also {
        // Runs after the first session ends, starting the app again with seed = false, and expects
        // the same feed with Kai's short and two Reply buttons.
        appTest(seed = false) { waitUntil(timeoutMillis = 15_000) { shown("Kai swell") && onAllNodesWithText("Reply").fetchSemanticsNodes().size == 2 } }
    }

    @Test fun studioTrackPlaysAndQueues() = appTest { act ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        // Idles the main looper first, so posted player callbacks run before Player.playing is
        // read.
        fun playing() = shadowOf(Looper.getMainLooper()).idle().let { Player.playing.value }
        signIn()
        onNodeWithText("Studio").performClick()
        onNodeWithText("Track").performClick()
        // An ID3 header followed by 2000 patterned filler bytes.
        val bytes = "ID3".toByteArray() + ByteArray(2000) { (it * 13).toByte() }
        pick(act, "song.mp3", bytes)
        onNodeWithText("Title").performTextInput("Song")
        onNodeWithText("Publish").performClick()
        waitToast("Track published", 30_000)
        // A published track is a kind-1 event whose r tag points at the first Blossom server under
        // the file's SHA-256.
        val ev = query(1).single()
        assertEquals("${Servers["blossom1"]}/${Hex.encode(Sha.sha256(bytes))}", Ev.tagVal(ev, "r"))
        assertEquals("Song" to "audio/mpeg", Ev.tagVal(ev, "title") to Ev.tagVal(ev, "m"))
        onNodeWithText("Cancel").performClick()
        onNodeWithText("Music").performClick()
        waitText("Latest: Song")
        onNodeWithText("Play").performClick()
        // current is set as soon as Play is tapped; playing becomes true only after preparation,
        // hence the wait below.
        assertEquals("Song", Player.current.value?.title)
        waitUntil(timeoutMillis = 10_000) { playing() }
        onNodeWithText("Add to queue").performClick()
        waitToast("Queued")
        assertTrue(Player.queue.value.any { it.id == ev.id })
        onNodeWithText("Open queue").performClick()
        // Stop both ends playback and closes the queue sheet.
        onNodeWithText("Stop").performClick()
        assertFalse(playing())
        assertNull(Nav.sheet)
        onNodeWithText("Open queue").performClick()
        // Starting from the queue entry must make the published track current again.
        onNodeWithText("Play Song").performClick()
        waitUntil(timeoutMillis = 10_000) { playing() }
        assertEquals(ev.id, Player.current.value?.id)
    }

    @Test fun followedTagFiltersShorts() = appTest {
        signIn()
        runBlocking {
            // Publishes two shorts directly, one tagged surf and one tagged city, so the filter
            // has something to exclude.
            publishShort("${Servers["blossom1"]}/a.mp4", "Surfing day", listOf("surf"), emptyList(), "", "", "", emptyList(), "", 0, 0.0, "")
            publishShort("${Servers["blossom1"]}/b.mp4", "City walk", listOf("city"), emptyList(), "", "", "", emptyList(), "", 0, 0.0, "")
        }
        onNodeWithText("Manage tags").performClick()
        onNodeWithText("Tag to follow").performTextInput("#Surf")
        onNodeWithText("Follow").performClick()
        waitToast("Following #surf")
        assertEquals(listOf("surf"), S.followTags.toList())
        // Several nodes show "#surf"; the last one is tapped to apply the tag filter.
        onAllNodesWithText("#surf").onLast().performClick()
        mainClock.advanceTimeBy(4_000) // lets the toast, which covers the sheet's Close, go
        onNodeWithText("Close").performClick()
        // The feed must show the surf short and hide the city one.
        waitUntil(timeoutMillis = 15_000) { shown("Surfing day") && !shown("City walk") }
        assertEquals("tags" to "surf", S.shortTab to S.tagFilter)
        onNodeWithText("Manage tags").performClick()
        onNodeWithText("Unfollow").performClick()
        waitToast("Unfollowed #surf")
        // Unfollowing the active tag resets the filter to "All".
        assertEquals("All", S.tagFilter)
        assertTrue(S.followTags.isEmpty())
    }

    @Test fun studioFailureIsReported() = appTest { act ->
        signIn()
        // The only Blossom server is a local port the upload is expected to fail against.
        Repo.setBlossomServers(listOf("http://127.0.0.1:9"))
        onNodeWithText("Studio").performClick()
        pick(act, "clip.mp4", ByteArray(100) { it.toByte() })
        onNodeWithText("Publish").performClick()
        waitToast("Studio failed")
        // Publish is shown again, so the studio stays open after the failure.
        waitText("Publish")
    }
}
