package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Network failures fall back to whatever profile is cached and an empty note list.
internal suspend fun loadProfile(me: String, profileState: MutableState<Profile?>, notesState: MutableState<List<NostrEvent>>, loadingState: MutableState<Boolean>) {
    // The fetch result is unused, so cachedProfile reads whatever is cached, even after the fetch
    // fails.
    try { Repo.fetchProfiles(listOf(me)) } catch (_: Exception) {}
    val p = Repo.cachedProfile(me)
    val notes = try { Repo.fetchAuthorNotes(me) } catch (_: Exception) { emptyList() }
    notes.forEach { ViewCache.notesById[it.id] = it }
    // loadingState turns false last, after both fetches, even when both failed.
    withContext(Dispatchers.Main) {
        profileState.value = p
        notesState.value = notes
        loadingState.value = false
    }
}
