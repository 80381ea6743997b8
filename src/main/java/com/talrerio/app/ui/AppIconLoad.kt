/*
 * Decodes a mini app's icon file into a Bitmap and writes it to the given state on the main
 * dispatcher. If the file lookup throws or decoding fails, the state is set to null.
 */
package com.talrerio.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.Webxdc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAppIcon(app: MiniApp, bmp: MutableState<Bitmap?>) {
    val f = try { Webxdc.iconFile(app) } catch (e: Exception) { null }
    val loaded = if (f != null) {
        try { BitmapFactory.decodeFile(f.absolutePath) } catch (e: Exception) { null }
    } else null
    // The state is written even when loaded is null, so an earlier bitmap is cleared.
    withContext(Dispatchers.Main) {
        bmp.value = loaded
    }
}
