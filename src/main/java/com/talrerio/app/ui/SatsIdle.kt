package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sets the sats state to "idle". */
internal fun satsIdle(satsState: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    satsState.value = "idle"
}
