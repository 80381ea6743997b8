/*
 * Loads tracks from Repo and fetches profiles for up to 50 distinct 64-character pubkeys. It then
 * publishes the tracks, the display names and a cleared loading flag on the main thread.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Track
import com.talrerio.app.core.displayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch music tracks and resolve author names */
suspend fun loadMusic(
    tracksState: MutableState<List<Track>>,
    authorsState: MutableState<Map<String, String>>,
    loadingState: MutableState<Boolean>,
) {
    // A failed fetch yields an empty list, so loading still ends.
    val tracks = try { Repo.fetchMusic() } catch (e: Exception) { emptyList<Track>() }

    // Pre-fetch author profiles so the UI can show real names
    val pubkeys = tracks.filter { it.pubkey.length == 64 }.map { it.pubkey }.distinct().take(50)
    // Fetch failures are swallowed, and names still resolve from cachedProfile.
    try { Repo.fetchProfiles(pubkeys) } catch (e: Exception) {}

    val authors = pubkeys.associateWith { hex -> displayName(Repo.cachedProfile(hex)) }

    withContext(Dispatchers.Main) {
        tracksState.value = tracks
        authorsState.value = authors
        ViewCache.tracks = tracksState.value
        loadingState.value = false
    }
}
