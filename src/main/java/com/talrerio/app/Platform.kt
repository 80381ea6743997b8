/*
 * Lets code without its own Context use the clipboard and open outside links through ctx, which
 * MainActivity sets in onCreate; ctx is lateinit, so any call made before that throws.
 */
package com.talrerio.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talrerio.app.core.Webxdc

/** Clipboard, outside links and file types, through the app's Context. */
object Platform {
    lateinit var ctx: Context

    fun paste(): String {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
    }

    fun openUri(uri: String) {
        // NEW_TASK is needed because ctx is the application context, not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun mimeFor(name: String): String = Webxdc.mimeFor(name)
}
