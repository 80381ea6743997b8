/*
 * Hands the application context to Platform before composing XMApp, so Platform's clipboard and
 * link calls made from the UI find ctx already set.
 */
package com.talrerio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talrerio.app.ui.XMApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Platform.ctx = applicationContext
        setContent { XMApp() }
    }
}
