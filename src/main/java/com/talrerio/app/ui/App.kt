package com.talrerio.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.talrerio.app.core.AppScope
import com.talrerio.app.core.Net
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Store
import com.talrerio.app.core.Webxdc
import com.talrerio.app.core.Wisp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation

@Composable
fun XMApp() {
    val ctx = LocalContext.current
    var ready by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // ordered boot: storage + net first, then identity
        Store.init(ctx)
        Net.init(ctx)
        Webxdc.init(ctx)
        RelayPool.init()
        Repo.init()
        // A failed migration does not stop boot.
        try { Repo.migrateEndpoints() } catch (e: Exception) {}
        // restore the wallet connection, listening if it is already connected
        Nwc.init()
        // load settings
        S.init()
        if (Nwc.connected()) try { Nwc.listen() } catch (e: Exception) {}
        RelayPool.refreshProbes()
        // drive the live connection counter from the shared relay status map; cancelled on leave
        val statusJob = AppScope.launch(Dispatchers.Main) {
            RelayPool.status.collect { m ->
                RelayLive.setCount(m.values.count { it == "live" })
                RelayLive.setTotal(RelayPool.relays.size)
            }
        }
        // A thrown restore counts as signed out and leads to the welcome screen.
        val ok = try { Signer.restoreSession() } catch (e: Exception) { false }
        if (ok && Signer.isSignedIn()) {
            Me.refresh()
            // contacts, key shares, then presence: each step may fail without stopping the next
            AppScope.launchAccount(Dispatchers.IO) {
                try { Repo.fetchContacts() } catch (e: Exception) {}
                try { Repo.collectKeyShares() } catch (e: Exception) {}
                try { Wisp.fetchOnline() } catch (e: Exception) {}
                try { Wisp.publishOnline() } catch (e: Exception) {}
            }
            // presence heartbeat every 240s
            val heartbeatJob = AppScope.launchAccount(Dispatchers.IO) {
                while (true) {
                    // The delay comes first because the one-shot job above already publishes
                    // presence at startup.
                    kotlinx.coroutines.delay(240_000L)
                    try { Wisp.publishOnline() } catch (e: Exception) {}
                    try { Wisp.fetchOnline() } catch (e: Exception) {}
                }
            }
            // hand the heartbeat job to Wisp
            Wisp.heartbeatJob = heartbeatJob
        } else {
            Nav.reset("welcome")
        }
        // Set only after the session is restored or the route is reset to welcome, so AppContent
        // never shows a route before sign-in state is known.
        ready = true
        // awaitCancellation holds the effect open until the composable leaves composition, so the
        // finally block runs only then. statusJob is launched on AppScope, not on this effect, so
        // it must be cancelled here or it outlives the screen.
        try { awaitCancellation() } finally { try { statusJob.cancel() } catch (e: Exception) {} } // cancel the relay-status collector on leave
    }

    XMTheme(S.theme, S.accentHue) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AppContent(ready, onBack = { Nav.back() }, onCloseSheet = { Nav.closeSheet() })
        }
    }
}
