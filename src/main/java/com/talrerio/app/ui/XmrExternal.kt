package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sets the XMR state to "external". */
internal fun xmrExternal(xmrState: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    xmrState.value = "external"
}
