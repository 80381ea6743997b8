/*
 * Fetches groups from Repo in the caller's context and writes the result to Compose state on
 * Dispatchers.Main, then clears the loading flag.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Group
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGroups(
    groups: MutableState<List<Group>>,
    loading: MutableState<Boolean>,
) {
    try {
        val fresh = Repo.fetchGroups()
        withContext(Dispatchers.Main) {
            // An empty fetch falls back to Repo.groupsCache.
            groups.value = if (fresh.isEmpty()) Repo.groupsCache else fresh
        }
    } catch (e: Exception) {
        // swallow
    }
    // Runs whether the fetch succeeded or threw an Exception.
    withContext(Dispatchers.Main) {
        loading.value = false
    }
}
