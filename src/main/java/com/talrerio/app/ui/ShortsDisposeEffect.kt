/*
 * Cleanup for a disposable effect: on dispose it resumes the player only if the state records that
 * playback was active, and it ignores any exception from resuming.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Player

class ShortsDisposeEffect(
    private val wasPlayingBeforeShorts: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            if (wasPlayingBeforeShorts.value) Player.resume()
        } catch (e: Exception) {
            // resuming playback on leave is best-effort
        }
    }
}
