package com.talrerio.app

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.Store
import com.talrerio.app.core.Xmr
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AndroidKeyStoreStandIn

/** The run command's host (README): MainActivity under Robolectric, its content in a desktop window until closed. */
@RunWith(RobolectricTestRunner::class)
class AppWindow {
    @Test fun run() {
        // Robolectric marks the JVM headless; this host wants the real display (or xvfb's).
        System.setProperty("java.awt.headless", System.getProperty("app.headless", "false"))
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        seedSettings(app)
        // The wallet URI and the Monero RPC link are user settings too: seeded to the local wallet and wallet RPC.
        Store.init(app)
        val nwc = Nwc.parseNwcUri(Servers["nwcUri"])
        Store.setObj("xm.nwc.v1", JSONObject().put("walletPk", nwc.walletPk).put("relay", nwc.relay).put("secret", nwc.secret))
        if (Servers.has("xmrRpc")) {
            Xmr.cfg.url = Servers["xmrRpc"]; Xmr.cfg.user = Servers["xmrUser"]; Xmr.cfg.pass = Servers["xmrPass"]
            Xmr.saveCfg(); Xmr.setMode("rpc"); Xmr.saveMode()
        }
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        application(exitProcessOnExit = false) {
            Window(onCloseRequest = ::exitApplication, title = "App", state = rememberWindowState(width = 480.dp, height = 900.dp)) { act.content!!() }
        }
    }
}
