/*
 * Blocking download on the IO dispatcher that decodes the whole response body into a Bitmap; null
 * when the body is missing or not a decodable image.
 */
package com.talrerio.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talrerio.app.core.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun fetchAsyncBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    Net.client.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
        val bytes = r.body?.bytes() ?: return@use null
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
