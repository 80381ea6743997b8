package com.talrerio.app.ui

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Lifts the screenshot protection again once the sheet leaves composition.
internal class WindowFlagDisposable(
    private val activity: android.app.Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped when activity or window is null; any exception while clearing is swallowed.
        try { activity?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_SECURE) } catch (_: Exception) {}
    }
}
