/*
 * Renders one lazy-list row for a note: the note at index i goes to NoteCard with an author
 * profile and a fixed set of action handlers, then a 10 dp gap follows.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo

/**
 * items must hold every index the list asks for, and me is compared with each note's pubkey to
 * choose where the profile comes from.
 */
class ProfileNoteItem(
    private val items: List<NostrEvent>,
    private val me: String,
    private val profile: MutableState<Profile?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val it = items[i]
        NoteCard(
            it,
            // the user's own notes use the loaded profile, others the cached one
            if (it.pubkey == me) profile.value else Repo.cachedProfile(it.pubkey),
            false,
            ReplyAction(it),
            ReactAction(it),
            RepostAction(it),
            ZapNoteAction(it),
            XapNoteAction(it),
            OpenAuthorAction(it),
            RichTextTagClick,
            RichTextLinkClick
        )
        // The gap sits below every note in the same row, the last one included.
        Spacer(Modifier.height(10.dp))
    }
}
