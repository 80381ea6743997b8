// Stand-in for Compose for Android's AndroidView (not served here): creates and updates the hosted Android
// View (the game WebView) and keeps it in the activity's view hierarchy while composed, as AndroidView does;
// a desktop window cannot draw an Android View, so it shows a plain placeholder box.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val ctx = LocalContext.current
    // Android composes on the main Looper thread; here the composing thread gets a Looper of its own.
    val view = remember { if (Looper.myLooper() == null) Looper.prepare(); factory(ctx) }
    // The activity's views belong to the main thread, so the view joins and leaves its hierarchy there.
    DisposableEffect(view) {
        val main = Handler(Looper.getMainLooper())
        main.post { (ctx as? Activity)?.addContentView(view, ViewGroup.LayoutParams(0, 0)) }
        onDispose { main.post { (view.parent as? ViewGroup)?.removeView(view) } }
    }
    SideEffect { update(view) }
    Box(modifier.background(Color(0xFF20242C)))
}
