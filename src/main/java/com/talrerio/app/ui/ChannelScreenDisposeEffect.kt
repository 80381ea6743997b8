package com.talrerio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object ChannelScreenDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Each effect start gets a new ChannelDisposable, which runs when the effect leaves
        // composition.
        return ChannelDisposable()
    }
}
