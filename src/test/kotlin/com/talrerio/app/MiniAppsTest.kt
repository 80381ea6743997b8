/*
 * Tests webxdc mini apps from end to end. A tiny .xdc archive is built in memory, installed
 * through the studio's game path and listed with its name, icon and tags. Opening it serves the
 * app from a local HTTP mount inside a WebView. Chat posts from the app need consent, apps can be
 * fed into a group channel as a card, and another account can open an app from that card. openGame
 * polls the main looper until a WebView has loaded a URL, and returns both so tests can fetch from
 * the mount and reach the WebView's client and bridge.
 */
package com.talrerio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Signer
import com.talrerio.app.core.WebxdcConsent
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.ui.GameBridge
import com.talrerio.app.ui.ChannelData
import com.talrerio.app.ui.Nav
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The page every test expects the mount to serve, byte for byte.
 */
private val INDEX = "<html><body>tiny game</body></html>".toByteArray()

/** A tiny .xdc: index.html, manifest.toml with its name and tags, and a 2x2 icon.png. */
private fun xdc(name: String): ByteArray {
    // A blank 2x2 ARGB image encoded to PNG bytes through ImageIO.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { z ->
        for ((n, b) in listOf("index.html" to INDEX, "manifest.toml" to "name = \"$name\"\ntags = [\"arcade\"]\n".toByteArray(), "icon.png" to png)) {
            // Each entry is closed before the next one is started.
            z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry()
        }
    }
    // Read after use has closed the zip stream, so the archive's closing directory is already
    // written.
    return out.toByteArray()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MiniAppsTest {
    /** Signs in with a new local key, installs [name] through the studio's game path and opens the apps section. */
    private fun ComposeUiTest.installAndList(act: MainActivity, name: String) {
        waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
        runOnIdle { Signer.createLocal(); Nav.reset("shorts") }
        onNodeWithText("Studio").performClick()
        onNodeWithText("Game").performClick()
        val f = File(Files.createTempDirectory("pick").toFile(), "tiny.xdc").apply { writeBytes(xdc(name)) }
        onNodeWithText("Pick file").performClick()
        waitForIdle()
        // Answers the pending picker request with the .xdc file's Uri.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("File: tiny.xdc")
        onNodeWithText("Publish").performClick()
        waitToast("Game installed — tap Play")
        onNodeWithText("Cancel").performClick()
        onNodeWithText("Apps").performClick()
        waitText(name)
    }

    /** Makes group [name] from the chats screen; its #general channel opens. */
    private fun ComposeUiTest.newGroup(name: String) {
        onNodeWithText("Chats").performClick()
        onNodeWithText("+ New group").performClick()
        onNodeWithText("Name").performTextInput(name)
        onNodeWithText("Create").performClick()
        // A new group opens its "general" channel, seen as a ChannelData in Nav.arg.
        waitUntil(timeoutMillis = 15_000) { (Nav.arg as? ChannelData)?.channel == "general" }
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found or null.
     */
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Opens the app from its card; the WebView joins the activity's views on the main looper. */
    private fun ComposeUiTest.openGame(act: MainActivity, name: String?): Pair<WebView, String> {
        // A null name means something has already started the app, so no card is tapped.
        name?.let { onNodeWithText(it).performClick() }
        // Up to 150 rounds of idling and 100 ms sleeps, about 15 s, returning on the first WebView
        // that has loaded a URL.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            find(act.window.decorView)?.let { w -> shadowOf(w).lastLoadedUrl?.let { return w to it } }
            waitForIdle(); Thread.sleep(100)
        }
        error("the game did not load")
    }

    @Test fun installListsWithNameAndIcon() = appTest { act ->
        installAndList(act, "Tiny Game")
        // The icon's content description is the app name; runCatching retries until that node
        // exists.
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithContentDescription("Tiny Game").assertExists() }.isSuccess }
        onNodeWithText("#arcade").assertExists()
    }

    @Test fun openServesMountAndLeavingClosesIt() = appTest { act ->
        installAndList(act, "Tiny Game")
        val (web, mount) = openGame(act, "Tiny Game")
        // The mount is a loopback URL with a port and a path of /t/ plus one segment, ending in a
        // slash.
        assertTrue(mount, Regex("^http://127\\.0\\.0\\.1:(\\d+)/t/[^/]+/$").matches(mount))
        assertArrayEquals(INDEX, URL(mount).readBytes())
        assertEquals("text/html", URL(mount).openConnection().contentType)
        val client = shadowOf(web).webViewClient
        // Requests inside the mount return null, so the WebView loads them normally; an outside
        // URL gets a 403 response instead.
        @Suppress("DEPRECATION") assertNull(client.shouldInterceptRequest(web, mount + "index.html"))
        @Suppress("DEPRECATION") assertEquals(403, client.shouldInterceptRequest(web, "https://example.org/")!!.statusCode)
        onNodeWithText("Close").performClick()
        val port = URL(mount).port
        // After Close, polls until a connection to the mount's port fails, which shows its server
        // has stopped.
        waitUntil(timeoutMillis = 10_000) { runCatching { Socket("127.0.0.1", port).close() }.isFailure }
    }

    @Test fun chatPostAsksConsentAllowPostsDenyDrops() = appTest { act ->
        installAndList(act, "Tiny Game")
        newGroup("Players")
        val group = (Nav.arg as ChannelData).group
        onNodeWithText("Groups").performClick()
        onNodeWithText("Apps").performClick()
        val (web, _) = openGame(act, "Tiny Game")
        // The bridge object registered as "androidPost"; calling post directly stands in for the
        // page's script.
        val bridge = shadowOf(web).getJavascriptInterface("androidPost") as GameBridge
        bridge.post("webxdc-chat", "gg")
        waitText("wants to post in #general: gg")
        onNodeWithText("Allow").performClick()
        // Group chat messages are kind 9 with an h tag for the group's d value and a c tag for the
        // channel.
        val f = nostrFilter(kinds = listOf(9), tags = mapOf("h" to listOf(group.d), "c" to listOf("general")))
        waitUntil(timeoutMillis = 15_000) { runBlocking { RelayPool.queryOne(f, listOf(Servers["relay"]), 4000) }.any { it.content == "gg" } }
        bridge.post("webxdc-chat", "again")
        waitText("wants to post in #general: again")
        onNodeWithText("Deny").performClick()
        bridge.post("webxdc-chat", "later")
        // After Deny, a later post leaves no consent request pending.
        assertNull(WebxdcConsent.pending.value)
        // Other kinds go to the app's update log.
        bridge.post("update", "{\"score\":3}")
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "xdc")
        // The update is stored in a .log file under filesDir/xdc as a JSON string literal followed
        // by a newline.
        waitUntil(timeoutMillis = 5_000) { dir.listFiles()!!.any { it.name.endsWith(".log") && it.readText() == "\"{\\\"score\\\":3}\"\n" } }
    }

    @Test fun feedToChannelAndOpenFromCard() = appTest { act ->
        installAndList(act, "Tiny Game")
        newGroup("Friends")
        val group = (Nav.arg as ChannelData).group
        onNodeWithText("App").performClick()
        // Tapping Feed before choosing an app must ask for one first.
        onNodeWithText("Feed").performClick()
        waitToast("Pick an app")
        onNodeWithText("Tiny Game").performClick()
        onNodeWithText("Feed").performClick()
        waitToast("Fed to #general")
        val card = runBlocking { RelayPool.queryOne(nostrFilter(kinds = listOf(9), tags = mapOf("h" to listOf(group.d))), listOf(Servers["relay"]), 5000) }
            .single().tags.single { it[0] == "appcard" }
        assertEquals("Tiny Game", card[1])
        // The other account, on a phone without the app installed, opens it from the card.
        runOnIdle { Signer.logout(); Signer.createLocal(); Nav.reset("chats") }
        File(RuntimeEnvironment.getApplication().filesDir, "xdc").deleteRecursively()
        waitText("Friends")
        // The group name matches more than one node, so the first is tapped.
        onAllNodesWithText("Friends")[0].performClick()
        waitText("Open app")
        onNodeWithText("Open app").performClick()
        // No name is passed because "Open app" has already started loading; the fetched mount must
        // serve the same index.
        val (_, mount) = openGame(act, null)
        assertArrayEquals(INDEX, URL(mount).readBytes())
    }
}
