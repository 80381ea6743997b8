package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches one profile, then publishes whatever is cached, possibly null, on the main thread.
 */
internal suspend fun authorSheetFetch(pk: String, profile: MutableState<Profile?>) {
    // A failed fetch is ignored; whatever is cached is shown instead.
    try { Repo.fetchProfiles(listOf(pk)) } catch (_: Exception) {}
    withContext(Dispatchers.Main) { profile.value = Repo.cachedProfile(pk) }
}
