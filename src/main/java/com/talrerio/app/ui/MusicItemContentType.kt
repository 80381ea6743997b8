/*
 * Maps a list index to the content type of the track at that position.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Track

internal class MusicItemContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
