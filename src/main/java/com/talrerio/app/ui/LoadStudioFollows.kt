/*
 * Builds the studio's follow choices from fetched contacts plus locally followed users and writes
 * them to Compose state on the main thread.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadStudioFollows(followOpts: androidx.compose.runtime.MutableState<List<Profile>>) {
    try {
        // Merges both sources, drops duplicates, keeps only 64-char lowercase hex keys and caps
        // the list at 200.
        val keys = (Repo.fetchContacts() + S.followUsers.toList()).distinct()
            .filter { Regex("^[0-9a-f]{64}$").matches(it) }.take(200)
        // Fills the profile cache that cachedProfile reads next.
        if (keys.isNotEmpty()) Repo.fetchProfiles(keys)
        val profiles = keys.map { Repo.cachedProfile(it) }
        withContext(Dispatchers.Main) { followOpts.value = profiles }
    } catch (e: Exception) {
        // Errors are ignored; the follow options stay as they were.
    }
}
