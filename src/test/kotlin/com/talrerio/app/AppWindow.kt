package com.talrerio.app

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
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
        AndroidKeyStoreStandIn.install()
        seedSettings(RuntimeEnvironment.getApplication())
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        application(exitProcessOnExit = false) {
            Window(onCloseRequest = ::exitApplication, title = "App", state = rememberWindowState(width = 480.dp, height = 900.dp)) { act.content!!() }
        }
    }
}
