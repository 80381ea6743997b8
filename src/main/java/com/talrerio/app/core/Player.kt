package com.talrerio.app.core

import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow

/** Music playback through android.media.MediaPlayer, with a queue. */
object Player {
    val current = MutableStateFlow<Track?>(null)
    val playing = MutableStateFlow(false)
    val queue = MutableStateFlow<List<Track>>(emptyList())
    private var mp: MediaPlayer? = null
    private var prepared = false

    /** Adds [t] to the end of the queue unless it is there already. */
    fun enqueue(t: Track) { if (queue.value.none { it.id == t.id }) queue.value = queue.value + t }

    fun addToQueue(t: Track) = enqueue(t)

    /** Streams [t] from its URL; when it ends, the next queued track plays. */
    fun play(t: Track) {
        release()
        current.value = t
        val m = MediaPlayer()
        mp = m
        try {
            m.setOnPreparedListener { if (mp === it) { prepared = true; it.start(); playing.value = true } }
            m.setOnCompletionListener { if (mp === it) queue.value.let { q -> q.getOrNull(q.indexOfFirst { x -> x.id == t.id } + 1)?.let(::play) ?: stop() } }
            m.setOnErrorListener { p, _, _ -> if (mp === p) release(); true }
            m.setDataSource(t.url)
            m.prepareAsync()
        } catch (e: Exception) { release() }
    }

    /** Pauses when playing; otherwise resumes, or restarts the current track once stopped. */
    fun toggle() {
        val m = mp
        when {
            playing.value && m != null -> { m.pause(); playing.value = false }
            m == null -> current.value?.let(::play)
            else -> resume()
        }
    }

    /** Stops playback; the current track stays shown. */
    fun stop() = release()

    fun resume() { val m = mp ?: return; if (prepared && !playing.value) { m.start(); playing.value = true } }

    private fun release() {
        mp?.let { try { it.release() } catch (_: Exception) {} }
        mp = null; prepared = false; playing.value = false
    }
}
