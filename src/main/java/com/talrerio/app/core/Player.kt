package com.talrerio.app.core

import kotlinx.coroutines.flow.MutableStateFlow

/** Music playback through android.media.MediaPlayer, with a queue. */
object Player {
    val current = MutableStateFlow<Track?>(null)
    val playing = MutableStateFlow(false)
    val queue = MutableStateFlow<List<Track>>(emptyList())
    fun enqueue(t: Track) { TODO() }
    fun addToQueue(t: Track) { TODO() }
    fun play(t: Track) { TODO() }
    fun toggle() { TODO() }
    fun stop() { TODO() }
    fun resume() { TODO() }
}
