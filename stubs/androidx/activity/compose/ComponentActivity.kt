// Stand-in for androidx.activity.compose's setContent and rememberLauncherForActivityResult (not served here).
package androidx.activity.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Ignores parent, which the library makes the parent of the new composition.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity) { content() } }
}

/** The contracts the screens use: creating a document, picking a file's content, and starting an Intent (the device credential check). */
object ActivityResultContracts {
    abstract class Contract<I, O> {
        abstract fun createIntent(input: I): Intent
        abstract fun parseResult(resultCode: Int, intent: Intent?): O
    }
    class CreateDocument(private val mime: String) : Contract<String, Uri?>() {
        override fun createIntent(input: String) = Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mime).putExtra(Intent.EXTRA_TITLE, input)
        override fun parseResult(resultCode: Int, intent: Intent?) = if (resultCode == Activity.RESULT_OK) intent?.data else null
    }
    class GetContent : Contract<String, Uri?>() {
        /**
         * Unlike the library, no CATEGORY_OPENABLE is added to the Intent.
         */
        override fun createIntent(input: String) = Intent(Intent.ACTION_GET_CONTENT).setType(input)
        override fun parseResult(resultCode: Int, intent: Intent?) = if (resultCode == Activity.RESULT_OK) intent?.data else null
    }
    class StartActivityForResult : Contract<Intent, ActivityResult>() {
        override fun createIntent(input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }
}

class ActivityResult(val resultCode: Int, val data: Intent?)

class ManagedActivityResultLauncher<I, O>(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContracts.Contract<I, O>,
    private val requestCode: Int,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        activity.resultCallbacks[requestCode] = { code, data -> onResult(contract.parseResult(code, data)) }
        activity.startActivityForResult(contract.createIntent(input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContracts.Contract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    // Keeps the first onResult for as long as the contract object is the same, whereas the library
    // always calls the latest one.
    return remember(contract) { ManagedActivityResultLauncher(activity, contract, 0x4000 + activity.resultCallbacks.size, onResult) }
}
