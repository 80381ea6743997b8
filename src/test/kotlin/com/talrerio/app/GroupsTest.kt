/*
 * UI and repository tests for group chats against the shared local relay. They cover creating,
 * editing and removing a group; single display and live delivery of messages; locked channels with
 * key sharing between two accounts; and the rules for listing groups and collecting key shares.
 * start signs in directly with a chosen key and opens the chat list. otherDevice wipes both
 * preference files, so a second account begins like a new phone. The relay keeps groups from
 * earlier tests, so relay queries filter by the group's d tag, and list assertions compare counts
 * before and after.
 */
package com.talrerio.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talrerio.app.core.ChanDef
import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Ev
import com.talrerio.app.core.Hex
import com.talrerio.app.core.Nip19
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Secp
import com.talrerio.app.core.Signer
import com.talrerio.app.core.UnsignedEvent
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.core.random32
import com.talrerio.app.ui.ChannelData
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.SendMessage
import com.talrerio.app.ui.toChatMsg
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * A getter, so the server setting is looked up on each use.
     */
    private val relay get() = listOf(Servers["relay"])
    /**
     * Casts the current navigation argument. It fails if the channel screen is not the one shown.
     */
    private val open get() = Nav.arg as ChannelData
    /**
     * Blocks until the relay answers, with a 6000 timeout.
     */
    private fun q(f: JSONObject) = runBlocking { RelayPool.queryOne(f, relay, 6000) }
    private fun pub(sk: ByteArray) = Hex.encode(Secp.pubkey(sk))

    /** Starts the app signed out, signs in with [sk] (the local-key sign-in the screens call) and shows the chats. */
    private fun start(sk: ByteArray = random32(), block: ComposeUiTest.() -> Unit) {
        // Started with no stored session, the app leaves "shorts" for "welcome". Waiting for that
        // makes sure the boot has finished before the direct sign-in replaces it.
        Nav.reset("shorts")
        appTest {
            waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
            Signer.loginLocal(sk)
            Nav.reset("chats")
            block()
        }
    }

    /** Another phone: nothing stored yet (no keys, no local channels). */
    private fun otherDevice() {
        // Clearing "xm-arcade" also drops the seeded relay settings. This is harmless because the
        // next start goes through appTest, which seeds them again.
        for (n in listOf("xm-arcade", "xm-vault"))
            RuntimeEnvironment.getApplication().getSharedPreferences(n, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Finishes only once the new group's channel screen is open.
     */
    private fun ComposeUiTest.newGroup(name: String) {
        onNodeWithText("+ New group").performClick()
        onNodeWithText("Name").performTextInput(name)
        onNodeWithText("Create").performClick()
        waitToast("Group created")
        waitUntil(timeoutMillis = 10_000) { Nav.route == "channel" }
    }

    /**
     * The safe cast lets this keep polling while another screen's argument is set.
     */
    private fun ComposeUiTest.openChannel(ch: String) = waitUntil(timeoutMillis = 10_000) { (Nav.arg as? ChannelData)?.channel == ch }

    @Test fun createEditRemoveGroup() = start {
        onNodeWithText("+ New group").performClick()
        // An empty name must be refused with a toast before anything is published.
        onNodeWithText("Create").performClick()
        waitToast("Name it first")
        onNodeWithText("Name").performTextInput("Friends")
        onNodeWithText("Create").performClick()
        waitToast("Group created")
        openChannel("general")
        val g = open.group
        waitText("#general")
        onNodeWithText("Groups").performClick()
        waitText("Friends")
        // Other tests' groups share the relay: the newest "Friends" (listed first) is this one.
        val before = onAllNodesWithText("Friends").fetchSemanticsNodes().size
        onAllNodesWithText("Friends")[0].performClick()
        openChannel("general")
        onNodeWithText("Edit group").performClick()
        onNodeWithText("About").performTextInput("old pals")
        onNodeWithText("Save").performClick()
        waitToast("Group saved")
        // Fetches the group's kind-39000 metadata event by its d value; single() also asserts that
        // there is only one.
        val meta = q(nostrFilter(kinds = listOf(39000), tags = mapOf("d" to listOf(g.d)))).single()
        assertEquals("Friends" to "old pals", Ev.tagVal(meta, "name") to Ev.tagVal(meta, "about"))
        onNodeWithText("Edit group").performClick()
        onNodeWithText("Remove").performClick()
        waitToast("Removed")
        waitUntil(timeoutMillis = 10_000) { Nav.route == "chats" }
        waitText("+ New group")
        // Gives the list time to reload after removal before the count is checked.
        Thread.sleep(1500)
        waitForIdle()
        onAllNodesWithText("Friends").assertCountEquals(before - 1)
    }

    @Test fun sendShowsOnceAndLiveForOthers() {
        val skA = random32()
        start(skA) {
            newGroup("Chat room")
            val g = open.group
            onNodeWithText("Message").performTextInput("hello")
            onNodeWithText("Send").performClick()
            waitText("hello")
            // The sent message must be a kind-9 event tagged with the group's d value, carrying
            // the text and a "general" channel tag.
            val ev = q(nostrFilter(kinds = listOf(9), tags = mapOf("h" to listOf(g.d)))).single()
            assertEquals(listOf("hello", "general"), listOf(ev.content, Ev.tagVal(ev, "c")))
            Thread.sleep(1500) // the live echo has arrived
            waitForIdle()
            // The locally added message and its relay echo must appear as one line.
            onAllNodesWithText("hello").assertCountEquals(1)
            // The same text sent again later is a message of its own.
            val sent = mutableStateOf(listOf(ChatMsg(ev.pubkey, ev.createdAt, "hello")))
            // Called directly on a state holder, without the UI. The five-second newer timestamp
            // makes the same author and text count as a second message.
            SendMessage(ChatMsg(ev.pubkey, ev.createdAt + 5, "hello"), sent)
            assertEquals(2, sent.value.size)
            // The second account opens the channel; the first account's next message arrives live.
            Signer.logout()
            // Switches to a new key in the same process. The device's channel list stays, so the
            // group is still listed for the new account.
            Signer.createLocal()
            Nav.reset("chats")
            waitText("Chat room")
            onNodeWithText("Chat room").performClick()
            waitText("hello")
            // Signed by hand with the first account's key and published straight to the relay, so
            // it arrives only through the live subscription.
            val live = Ev.finalize(UnsignedEvent(9, "hi again", listOf(listOf("h", g.d), listOf("c", "general"))), skA)
            runBlocking { RelayPool.publish(live, relay) }
            waitText("hi again")
            onAllNodesWithText("hello").assertCountEquals(1)
            onAllNodesWithText("hi again").assertCountEquals(1)
        }
    }

    @Test fun lockedChannelKeyShare() {
        val skB = random32()
        // Carries the group's d value from the first device's session to the second.
        lateinit var d: String
        start {
            newGroup("Vault")
            d = open.group.d
            onNodeWithText("+ Channel").performClick()
            onNodeWithText("Channel id").performTextInput("My Secret!")
            // The typed id "My Secret!" is turned into "mysecret" as it is entered.
            waitText("mysecret")
            onNodeWithText("Topic").performTextInput("secret")
            onNodeWithText("Locked").performClick()
            onNodeWithText("Create channel").performClick()
            waitToast("Locked channel created")
            openChannel("mysecret")
            onNodeWithText("Message").performTextInput("top secret")
            onNodeWithText("Send").performClick()
            waitText("top secret")
            val ev = q(nostrFilter(kinds = listOf(9), tags = mapOf("h" to listOf(d), "c" to listOf("mysecret")))).single()
            // A locked channel's message reaches the relay encrypted, marked by the prefix.
            assertTrue(ev.content.startsWith("concord1:"))
            onNodeWithText("Key").performClick()
            onNodeWithText("Share key").performClick()
            onNodeWithText("Member npub or hex").performTextInput("npub1nothing")
            onNodeWithText("Share key").performClick()
            // An npub that does not decode is refused before anything is shared.
            waitToast("Paste a member npub or hex")
            onNodeWithText("Member npub or hex").performTextClearance()
            onNodeWithText("Member npub or hex").performTextInput(Nip19.npubEncode(pub(skB)))
            onNodeWithText("Share key").performClick()
            waitToast("Key shared")
        }
        // The second account starts without the first one's stored keys or local channel list.
        otherDevice()
        start(skB) {
            waitText("Vault")
            onNodeWithText("Vault").performClick()
            openChannel("general")
            onNodeWithText("+ Channel").performClick()
            // This device has no record of the channel, so it is added by the same id, unlocked.
            onNodeWithText("Channel id").performTextInput("mysecret")
            onNodeWithText("Create channel").performClick()
            waitToast("Channel created")
            openChannel("mysecret")
            // Without the key, the stored message shows as the lock notice from toChatMsg.
            waitText("Locked message")
            onNodeWithText("Ask for key").performClick()
            onNodeWithText("Request key").performClick()
            waitToast("Request posted")
            // The request is a plain kind-9 message from the second account in that channel.
            val req = q(nostrFilter(kinds = listOf(9), authors = listOf(pub(skB)), tags = mapOf("h" to listOf(d), "c" to listOf("mysecret")))).single()
            assertTrue(req.content.contains("requests the channel key"))
            onNodeWithText("Key").performClick()
            waitText("Accept")
            onNodeWithText("Accept").performClick()
            // Accepting stores the shared key, after which the earlier locked message opens.
            waitToast("Key accepted")
            waitText("top secret")
        }
    }

    /** Groups of another author list with this device's channels, minus removed ones; key shares to me come
     *  newest first without the keys I hold; a channel without a key shares nothing; a wrong key opens nothing. */
    @Test fun groupListAndKeyShareRules() = start {
        val skB = random32()
        runBlocking {
            val g = Repo.createGroup("Rules", "")
            val gone = Repo.createGroup("Gone", "")
            // Channels added this way are kept on this device, not in the group's relay data.
            Repo.addLocalChannel(g.id, ChanDef("side"))
            Repo.removeGroup(gone.id)
            // A new author on the same device: the listing must still show g with its local "side"
            // channel, and must not show the removed group.
            Signer.createLocal()
            val listed = Repo.fetchGroups()
            assertEquals(listOf("general", "side"), listed.single { it.id == g.id }.channels.map { it.id })
            assertTrue(listed.none { it.id == gone.id })
            // A channel with no stored key has nothing to share, so the call must throw.
            assertThrows(IllegalStateException::class.java) { runBlocking { Repo.shareGroupKey(g, "general", pub(skB)) } }
            val old = Repo.newGroupKey()
            Repo.setGroupKey(Repo.groupChannelId(g, "old"), old)
            Repo.shareGroupKey(g, "old", pub(skB))
            // Spaces the two shares more than a second apart, so their order by time is definite.
            delay(1100)
            Repo.setGroupKey(Repo.groupChannelId(g, "new"), Repo.newGroupKey())
            Repo.shareGroupKey(g, "new", pub(skB))
            // A share addressed to some other member must not show up in the second account's
            // list.
            Repo.shareGroupKey(g, "new", pub(random32()))
            // Encrypted with the key just shared for "new"; first is the published event.
            val locked = Repo.sendGroupMessage(g, "new", "psst", true).first
            Signer.logout()
            otherDevice()
            Signer.loginLocal(skB)
            // Newest share first: "new" was shared after "old".
            assertEquals(listOf("new", "old"), Repo.collectKeyShares().map { it.channel })
            Repo.setGroupKey(Repo.groupChannelId(g, "old"), old)
            // Once "old" is held with the same key, its share drops out of the list.
            assertEquals(listOf("new"), Repo.collectKeyShares().map { it.channel })
            // A different key for "new" than the sender used means the locked message cannot be
            // opened and comes back as the lock notice.
            Repo.setGroupKey(Repo.groupChannelId(g, "new"), Repo.newGroupKey())
            assertTrue(locked.toChatMsg(g, "new").text.startsWith("🔒"))
        }
    }
}
