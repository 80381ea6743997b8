/*
 * Fills a lazy row with one follow-tag chip per tag of the given track, each followed by a 6 dp
 * spacer.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talrerio.app.core.Track

class TrackTagsRow(private val track: Track) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val tags = track.tags
        // An empty tag list yields an empty row.
        lazyRow.items(tags) { tag ->
            FollowTagChip(tag)
            Spacer(Modifier.width(6.dp))
        }
    }
}
