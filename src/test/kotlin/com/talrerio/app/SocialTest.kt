/*
 * Exercises profiles, follows, notes, replies with uploads, reactions, reposts and tag search
 * against the live relays in RelayPool. signIn creates the account through the same call the
 * create screen uses, and second publishes another account's profile and notes under a fresh
 * random key. events polls the relays until at least n events of one kind and author come back, so
 * the checks read what the relays actually stored. Most tests then compare the exact tags and
 * content of the events the UI published.
 */
package com.talrerio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talrerio.app.core.Ev
import com.talrerio.app.core.Hex
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Secp
import com.talrerio.app.core.Sha
import com.talrerio.app.core.Signer
import com.talrerio.app.core.UnsignedEvent
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.core.random32
import com.talrerio.app.ui.Acts
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.createAccountPublish
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    /** Signs in a new local account the way the create screen does; returns its key. */
    private fun ComposeUiTest.signIn(name: String): String {
        waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
        // Runs the create-screen call on the test thread; when it returns, Signer holds the new
        // account.
        runBlocking { createAccountPublish(mutableStateOf(name), mutableStateOf(""), mutableStateOf(true)) }
        return Signer.pubkey!!
    }

    /** A second account with a name and notes, published with its own key. */
    private fun second(name: String, vararg notes: Pair<String, String?>): Pair<String, List<NostrEvent>> = runBlocking {
        val sk = random32()
        // The kind 0 content has "name" and "about" set to "$name about", which the search test
        // later finds on the author sheet.
        RelayPool.publish(Ev.finalize(UnsignedEvent(0, JSONObject().put("name", name).put("about", "$name about").toString(), emptyList()), sk), RelayPool.relays)
        // Each note is a kind 1 with one "t" tag when a topic is given, or no tags when it is
        // null; the result pairs the hex pubkey with the notes in the order they were given.
        Hex.encode(Secp.pubkey(sk)) to notes.map { (c, t) -> Ev.finalize(UnsignedEvent(1, c, listOfNotNull(t?.let { listOf("t", it) })), sk).also { RelayPool.publish(it, RelayPool.relays) } }
    }

    private fun ComposeUiTest.events(kind: Int, author: String, n: Int = 1): List<NostrEvent> {
        var l = emptyList<NostrEvent>()
        // Each try is a 5 s query, for up to 15 s; waitUntil throws on timeout, so the result
        // always has at least n events.
        waitUntil(timeoutMillis = 15_000) {
            l = runBlocking { RelayPool.queryOne(nostrFilter(kinds = listOf(kind), authors = listOf(author)), RelayPool.relays, 5000) }
            l.size >= n
        }
        return l
    }

    /**
     * Returns the first tag whose name is k; first throws if there is none.
     */
    private fun tag(e: NostrEvent, k: String) = e.tags.first { it[0] == k }

    @Test fun editProfileKeepsOtherFields() = appTest {
        val me = signIn("test-one")
        // a second apart from the other kind 0s: the relay keeps the newest
        runBlocking { delay(1100); Repo.publishProfile(mapOf("lud16" to "one@127.0.0.1", "picture" to "http://127.0.0.1/p.png")); delay(1100) }
        onNodeWithText("Profile").performClick()
        onNodeWithText("Edit profile").performClick()
        onNodeWithText("Name").performTextReplacement("test-one b")
        onNodeWithText("About").performTextReplacement("x")
        onNodeWithText("Save").performClick()
        waitToast("Profile saved")
        val o = JSONObject(events(0, me).first().content)
        // The edited name and about replace the old ones, while lud16 and picture keep the values
        // published earlier.
        assertEquals(listOf("test-one b", "x", "one@127.0.0.1", "http://127.0.0.1/p.png"), listOf("name", "about", "lud16", "picture").map { o.getString(it) })
    }

    @Test fun secondProfileShowsNotesAndFollows() = appTest {
        val me = signIn("alice")
        val (b, _) = second("bob-two", "bob note one" to null, "bob note two" to null)
        runOnUiThread { Acts.visitProfile(b) }
        waitText("bob note one"); waitText("bob note two")
        onNodeWithText("Follow").performClick()
        waitToast("Following")
        // The follow is published as this account's kind 3, with bob's key among its p tags.
        assertTrue(b in Ev.tagVals(events(3, me).first(), "p"))
    }

    @Test fun composeNoteThenReplyWithAttachment() = appTest { act ->
        val me = signIn("carol")
        onNodeWithText("Profile").performClick()
        onNodeWithText("New note").performClick()
        onNodeWithText("Note").performTextInput("hello world")
        onNodeWithText("Post").performClick()
        // One relay is configured, so a successful post reads 1/1.
        waitToast("Posted on 1/1 relays")
        assertEquals("hello world", events(1, me).single().content)
        val (b, notes) = second("dave", "dave says hi" to null)
        runOnUiThread { Acts.visitProfile(b) }
        waitText("dave says hi")
        onNodeWithText("Reply").performClick()
        waitText("Replying to dave: dave says hi")
        val bytes = "not really a png".toByteArray()
        // The bytes are not a real PNG, yet the imeta checked below still says image/png.
        val f = File.createTempFile("pic", ".png").apply { writeBytes(bytes); deleteOnExit() }
        onNodeWithText("Attach").performClick()
        val sh = shadowOf(act)
        // Answers the picker intent the Attach button started with RESULT_OK and a file Uri,
        // through the activity's Robolectric shadow.
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("Attached: ${f.name}")
        onNodeWithText("Note").performTextInput("re: hi")
        onNodeWithText("Post").performClick()
        // Waits for both of this account's notes and picks the reply.
        val r = events(1, me, 2).first { it.content == "re: hi" }
        // The e tag names dave's note with an empty relay hint and the "reply" marker; p names its
        // author and k its kind, 1.
        assertEquals(listOf("e", notes[0].id, "", "reply"), tag(r, "e"))
        assertEquals(listOf("p", b), tag(r, "p")); assertEquals(listOf("k", "1"), tag(r, "k"))
        val sha = Hex.encode(Sha.sha256(bytes))
        // url is the first upload server plus the hex SHA-256 of the bytes, and size counts bytes:
        // "not really a png" is 16.
        assertEquals(listOf("url ${Servers["blossom1"]}/$sha", "m image/png", "x $sha", "size ${bytes.size}"), tag(r, "imeta").drop(1))
    }

    @Test fun failedUploadPostsNothingAndKeepsTheDraft() = appTest { act ->
        val me = signIn("ivy")
        // Port 9 on loopback as the only upload server makes the upload fail.
        Repo.setBlossomServers(listOf("http://127.0.0.1:9"))
        runOnUiThread { Nav.go("compose") }
        onNodeWithText("Note").performTextInput("with a picture")
        onNodeWithText("Attach").performClick()
        val sh = shadowOf(act)
        val f = File.createTempFile("pic", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("Attached: ")
        onNodeWithText("Post").performClick()
        waitToast("Post failed")
        assertEquals("compose", Nav.route); waitText("with a picture")
        // Nothing reached the relays, the route is still compose, and the typed text is still
        // there.
        assertTrue(runBlocking { RelayPool.queryOne(nostrFilter(kinds = listOf(1), authors = listOf(me)), RelayPool.relays, 5000) }.isEmpty())
    }

    @Test fun reactQuickAndPackEmojiThenRepost() = appTest {
        val me = signIn("erin")
        // Publishes the account's kind 10030 emoji list with one "wave" entry, which the React
        // sheet then offers as :wave:.
        runBlocking { RelayPool.publish(Signer.signEvent(10030, "", listOf(listOf("emoji", "wave", "http://127.0.0.1/wave.png"))), RelayPool.relays) }
        val (b, notes) = second("frank", "frank note" to null)
        runOnUiThread { Acts.visitProfile(b) }
        waitText("frank note")
        onNodeWithText("React").performClick()
        onNodeWithText("+").performClick()
        val plus = events(7, me).single()
        assertEquals("+", plus.content)
        // The reaction's tags are exactly e with empty hint and marker, p for the author, and k
        // "1", in that order.
        assertEquals(listOf(listOf("e", notes[0].id, "", ""), listOf("p", b), listOf("k", "1")), plus.tags)
        waitUntil(timeoutMillis = 5_000) { Nav.sheet == null }
        onNodeWithText("React").performClick()
        waitText(":wave:")
        onNodeWithText(":wave:").performClick()
        val wave = events(7, me, 2).first { it.content == ":wave:" }
        // A custom emoji reaction carries its shortcode and image URL in an emoji tag.
        assertEquals(listOf("emoji", "wave", "http://127.0.0.1/wave.png"), tag(wave, "emoji"))
        onNodeWithText("Repost").performClick()
        val rp = events(6, me).single()
        // The kind 6 repost's content is the reposted note as JSON, so its id matches.
        assertEquals(listOf("e", notes[0].id, ""), tag(rp, "e")); assertEquals(notes[0].id, JSONObject(rp.content).getString("id"))
    }

    @Test fun searchListsTaggedNotesAndAuthorSheetShowsName() = appTest {
        signIn("gina")
        val (b, _) = second("hank-two", "rusty crab" to "rust", "gopher note" to "go")
        runOnUiThread { Nav.go("search", "rust") } // what a track's tag tap does
        waitText("rusty crab")
        assertTrue(onAllNodesWithText("gopher note").fetchSemanticsNodes().isEmpty())
        // Tapping the author's name opens a sheet that shows their about text.
        onNodeWithText("hank-two").performClick()
        waitText("hank-two about")
        onNodeWithText("Visit profile").performClick()
        waitUntil(timeoutMillis = 5_000) { Nav.route == "profile" && Nav.arg == b }
        onNodeWithText("Back").performClick()
        waitUntil(timeoutMillis = 5_000) { Nav.route == "search" }
    }

    @Test fun followKeepsTheListAndProfilesSurviveRestart() = appTest {
        val me = signIn("jo")
        val (b, _) = second("kim")
        // Two random hex keys with no profiles: x gets followed, y only appears in the hand-made
        // list.
        val (x, y) = Hex.encode(random32()) to Hex.encode(random32())
        // A p tag with relay hint and petname, which a later follow must keep as it is.
        val hint = listOf("p", y, RelayPool.relays[0], "yan")
        // a second apart: the relay keeps the newest kind 3; a follow keeps the list's relay hint, petname and content
        runBlocking {
            RelayPool.publish(Signer.signEvent(3, "{}", listOf(hint)), RelayPool.relays); delay(1100)
            // b is followed twice, yet it shows up once in the list below; fetchProfiles caches
            // kim's profile.
            for (k in listOf(b, x, b)) { Repo.follow(k); delay(1100) }; Repo.fetchProfiles(listOf(b))
        }
        val list = events(3, me).first()
        // The hand-made entry stays first, followed by b and x in follow order, and the content
        // "{}" is kept.
        assertEquals(listOf(hint, listOf("p", b), listOf("p", x)) to "{}", list.tags to list.content)
        // Repo.init reloads state, so kim's name must come from the saved cache, while x, never
        // fetched, gives a default Profile.
        Repo.init()
        assertEquals("kim", Repo.cachedProfile(b).name)
        assertEquals(Profile(), Repo.cachedProfile(x))
    }
}
