/*
 * Maps a list index to the key computed for that track.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Track

internal class MusicItemKey(
    private val key: (Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
