/*
 * Draws one row of a lazy track list: a play button, the title and artist, an optional strip of
 * tag chips, and queue and zap buttons. Taps go straight to the shared player or to navigation,
 * and the authors map is only read, through musicScreenArtist.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.Player
import com.talrerio.app.core.Track

/**
 * Takes the whole list plus an index, so index must lie within items or the lookup throws.
 */
@Composable


internal fun LazyItemScope.MusicTrackItem(
    items: List<Track>,
    index: Int,
    current: Track?,
    playing: Boolean,
    authors: MutableState<Map<String, String>>,
) {
    val t = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the cover always calls Player.play with this track, whatever icon it shows.
        Box(
            modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)).clickable { Player.play(t) },
            contentAlignment = Alignment.Center,
        ) {
            // Pause shows only when this track is current and playing, so a current but paused
            // track shows play.
            AppIcon(name = if (current?.id == t.id && playing) "pause" else "play", size = 22.dp, tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text the width left after the fixed-size parts, so long titles
        // ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            // Empty titles fall back to Untitled.
            Text(
                text = t.title.ifEmpty { "Untitled" },
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = musicScreenArtist(authors, t),
                fontSize = 12.5.sp,
                color = LocalXM.current.text2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The chip strip and its spacer appear only when the track has tags.
            if (t.tags.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                LazyRow {
                    // Tags serve as their own keys, so a track's tags must be distinct.
                    items(t.tags, key = { it }) { tag ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(LocalXM.current.borderW)
                                .border(Sizes.Hairline, LocalXM.current.border, RoundedCornerShape(999.dp))
                                .clickable { Nav.go("search", tag) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        ) {
                            Text(text = tag, fontSize = Sizes.TagText, color = LocalXM.current.text2, fontFamily = Mono)
                        }
                    }
                }
            }
        }
        BareIconBtn("list", "Queue", { Player.addToQueue(t) }, 38.dp)
        // Opens the zap sheet for the track's pubkey.
        BareIconBtn("zap", "Zap", { Nav.openSheet(Sheet("zap", t.pubkey)) }, 38.dp)
    }
    // Spacing below the row separates consecutive items.
    Spacer(Modifier.height(8.dp))
}
