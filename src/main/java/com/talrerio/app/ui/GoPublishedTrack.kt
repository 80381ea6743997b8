/*
 * Finishes a track publish by clearing busy and storing the track whatever the relay outcome, then
 * toasts whether any relay accepted it.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.PublishRes
import com.talrerio.app.core.Track

fun goPublishedTrack(track: Track, res: PublishRes, busy: androidx.compose.runtime.MutableState<Boolean>, resultTrack: androidx.compose.runtime.MutableState<Track?>) {
    busy.value = false
    resultTrack.value = track
    Nav.toast(if (res.ok) "Track published" else "No relay accepted it")
}
