/*
 * Tests the relay list sheet and RelayPool against a live relay from Servers plus a loopback
 * address that accepts nothing. The sheet's counter reads "Relays live/total", and each save must
 * close the sheet and show the new counter. Each test first runs signedIn() and then opens a new
 * appTest; the restart case adds a third run with seed = false that must show the saved list. The
 * last test publishes, queries and subscribes through RelayPool and checks that one dead relay
 * does not fail a publish.
 */
package com.talrerio.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talrerio.app.core.Ev
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Signer
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.ui.Nav
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RelaysTest {
    /**
     * Port 1 on loopback, so every connection here fails and the relay counts as down.
     */
    private val down = "wss://127.0.0.1:1"

    @Test fun addRemoveSaveSurvivesRestart() {
        signedIn()
        val relay = Servers["relay"]
        appTest {
            fun add(u: String) {
                // The first text field is the relay input; the first Add button adds what was
                // typed.
                onAllNodes(hasSetTextAction())[0].performTextInput(u)
                onAllNodesWithText("Add")[0].performClick()
            }
            fun save(counter: String) {
                onNodeWithText("Save").performClick()
                waitToast("Relays saved")
                assertEquals(null, Nav.sheet)
                waitText(counter)
            }
            waitText("Relays 1/1")
            onNodeWithText("Relays 1/1").performClick()
            repeat(2) { add("127.0.0.1:1") }
            waitText(down)
            assertEquals(1, onAllNodesWithText(down, useUnmergedTree = true).fetchSemanticsNodes().size)
            onAllNodesWithText("Remove")[2].performClick()
            // After the third row is removed, the live relay's URL still appears in two unmerged
            // nodes.
            assertEquals(2, onAllNodesWithText(relay, useUnmergedTree = true).fetchSemanticsNodes().size)
            // Saved list: the live relay and the down one, so 1 of 2.
            save("Relays 1/2")
            // Unlisted, then listed again: the relay's kept connection counts as live.
            onNodeWithText("Relays 1/2").performClick()
            onAllNodesWithText("Remove")[0].performClick()
            // Removing the first row leaves only the down relay: 0 of 1.
            save("Relays 0/1")
            onNodeWithText("Relays 0/1").performClick()
            add(relay)
            // With the relay added back, removing the first row leaves only the relay, so the list
            // is 1 of 1.
            onAllNodesWithText("Remove")[0].performClick()
            save("Relays 1/1")
            // An address that is no URL counts as down.
            onNodeWithText("Relays 1/1").performClick()
            add("not a relay")
            save("Relays 1/2")
        }
        appTest(seed = false) {
            waitText("Relays 1/2")
            // The restarted app loads the saved list in order, including the prefixed bad entry.
            assertEquals(listOf(relay, "wss://not a relay"), RelayPool.relays)
        }
    }

    @Test fun resetPutsDefaultsBack() {
        signedIn()
        appTest {
            waitText("Relays 1/1")
            onNodeWithText("Relays 1/1").performClick()
            onNodeWithText("Reset").performClick()
            waitText(RelayPool.DEFAULT_RELAYS[0])
            // Reset brings back every default relay and every default group relay.
            for (u in RelayPool.DEFAULT_RELAYS + RelayPool.GROUP_RELAYS_DEFAULT) assertTrue(onAllNodes(hasText(u)).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun publishQuerySubscribeAndDownRelay() {
        signedIn()
        appTest {
            val relay = Servers["relay"]
            val live = Collections.synchronizedList(mutableListOf<NostrEvent>())
            // The subscription opens before publishing, so the new event has to arrive live; the
            // returned function closes it.
            val close = RelayPool.subscribe(listOf(nostrFilter(kinds = listOf(1), authors = listOf(Signer.pubkey!!))), listOf(relay)) { live += it }
            runBlocking {
                val ev = Signer.signEvent(1, "relay test", emptyList())
                val res = RelayPool.publish(ev, listOf(relay, down))
                // One of two relays accepted, and ok is still true, so one acceptance is enough.
                assertEquals(1, res.oks); assertEquals(2, res.total); assertTrue(res.ok)
                val got = RelayPool.queryOne(nostrFilter(kinds = listOf(1), authors = listOf(Signer.pubkey!!)), listOf(relay, down), 5000)
                // Querying both relays with a 5 s limit yields the event once, not once per relay.
                assertEquals(listOf(ev.id), got.map { it.id })
                assertTrue(Ev.verify(got[0]))
            }
            waitUntil(timeoutMillis = 10_000) { live.isNotEmpty() }
            close()
            assertEquals("relay test", live.single().content)
            // Presence: the boot published this account's kind-30315 "online" status.
            val presence = nostrFilter(kinds = listOf(30315), authors = listOf(Signer.pubkey!!))
            // Each poll runs a 3 s query until a status event whose content is "online" shows up.
            waitUntil(timeoutMillis = 10_000) { runBlocking { RelayPool.queryOne(presence, listOf(relay), 3000) }.any { it.content == "online" } }
        }
    }
}
