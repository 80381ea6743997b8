package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sets the sats state to "ok". */
internal fun satsOk(satsState: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    satsState.value = "ok"
}
