/*
 * Releases LiveSub when a Compose DisposableEffect using this result is disposed.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ChannelDisposable : DisposableEffectResult { override fun dispose() { LiveSub.release() } }
