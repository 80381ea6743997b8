/*
 * Fetches the mini-app catalog, using an empty list if it throws, then on the main thread
 * publishes it to appsState and ViewCache and clears loadingState.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Webxdc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMiniApps(
    appsState: MutableState<List<MiniApp>>,
    loadingState: MutableState<Boolean>
) {
    val apps = try { Webxdc.catalog() } catch (_: Exception) { emptyList() }
    withContext(Dispatchers.Main) {
        appsState.value = apps
        ViewCache.setApps(appsState.value)
        loadingState.value = false
    }
}
