// Stand-in for Compose for Android's AndroidView (not served here): creates and updates the hosted Android
// View (the game WebView) so the screen's code runs; a desktop window cannot draw an Android View, so it shows
// a plain placeholder box.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val ctx = LocalContext.current
    val view = remember { factory(ctx) }
    SideEffect { update(view) }
    Box(modifier.background(Color(0xFF20242C)))
}
