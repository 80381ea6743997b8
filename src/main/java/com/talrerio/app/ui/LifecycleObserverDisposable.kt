/*
 * Cleanup for a DisposableEffect that detaches the given observer from the owner's lifecycle when
 * the effect leaves composition.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
