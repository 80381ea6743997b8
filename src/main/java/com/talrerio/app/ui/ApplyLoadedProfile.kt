/*
 * Publishes a loaded profile and its notes into Compose state, then clears the loading flag.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile

internal fun applyLoadedProfile(
    profile: Profile,
    notes: List<NostrEvent>,
    profileState: MutableState<Profile>,
    notesState: MutableState<List<NostrEvent>>,
    loadingState: MutableState<Boolean>,
) {
    profileState.value = profile
    notesState.value = notes
    // Cleared last, so loading ends only after both values are set.
    loadingState.value = false
}
