// Stand-in for androidx.activity's ComponentActivity (not served here): keeps the Compose content that
// setContent hands it, for the host window or test to show, and delivers activity results to launchers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
    internal val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }
}
