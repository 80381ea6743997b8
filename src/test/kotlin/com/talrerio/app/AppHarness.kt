package com.talrerio.app

import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.talrerio.app.ui.Nav
import java.io.File
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.AndroidKeyStoreStandIn

/** The servers that stubs/servers.sh started (target/servers/env.properties). */
object Servers {
    private val env: Properties by lazy {
        Properties().apply { File("target/servers/env.properties").takeIf { it.exists() }?.reader()?.use { load(it) } }
    }
    operator fun get(k: String): String = env.getProperty(k) ?: error("server setting $k missing: run the tests through stubs/servers.sh")
    fun has(k: String) = env.getProperty(k) != null
}

/** Seeds the app's own settings so it talks only to the local servers, as the run command does. */
fun seedSettings(ctx: Context) {
    val relay = Servers["relay"]
    ctx.getSharedPreferences("xm-arcade", Context.MODE_PRIVATE).edit()
        .putString("xm.relays.v1", JSONObject().put("relays", JSONArray(listOf(relay))).put("groupRelays", JSONArray(listOf(relay))).toString())
        .putString("xm.blossom.v1", JSONArray(listOf(Servers["blossom1"])).toString())
        .commit()
}

/** Stores a fresh local key as the app's session, so the next start is signed in; returns the pubkey. */
fun signedIn(): String {
    AndroidKeyStoreStandIn.install()
    com.talrerio.app.core.Store.init(RuntimeEnvironment.getApplication())
    com.talrerio.app.core.Signer.createLocal()
    return com.talrerio.app.core.Signer.pubkey!!
}

/** Builds MainActivity under Robolectric and runs [block] against its content, once the boot finished. */
@OptIn(ExperimentalTestApi::class)
fun appTest(seed: Boolean = true, block: ComposeUiTest.(MainActivity) -> Unit) {
    AndroidKeyStoreStandIn.install()
    if (seed) seedSettings(RuntimeEnvironment.getApplication())
    Nav.reset("shorts")
    val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runDesktopComposeUiTest(width = 1000, height = 2000) {
        setContent { act.content!!() }
        block(act)
    }
}

/** Waits until a node with [text] (substring) exists. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMillis = timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the toast shows [text] (substring). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitToast(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMillis = timeoutMs) { Nav.toastText?.first?.contains(text) == true }
