/*
 * Stands in for androidx.activity's ComponentActivity: an android.app.Activity that is a LifecycleOwner
 * moved by its own callbacks, keeps the Compose content given to setContent (the window shows
 * [content]), starts activities for rememberLauncherForActivityResult and hands back presses to the
 * innermost enabled BackHandler, finishing when there is none.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    // Unchecked: desktop Compose composes on its own UI thread, and the main-thread check there waits
    // on Android's main looper, which a test holds while the composition runs.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** The content given to setContent, inside this activity's composition locals. */
    var content: (@Composable () -> Unit)? = null
        internal set

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
    /** In the order added, so the last one is the innermost. */
    internal val backCallbacks = ArrayList<BackCallback>()

    private val pendingResults = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /**
     * Starts [intent] and hands its result to [onResult]. Nobody is asked for a permission request:
     * its answer is whether each permission is already held.
     */
    internal fun startForResult(intent: Intent, onResult: (Int, Intent?) -> Unit) {
        if (intent.action == RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            val asked = intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS).orEmpty()
            onResult(RESULT_OK, Intent()
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, asked)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
                    IntArray(asked.size) { checkSelfPermission(asked[it]) }))
            return
        }
        val requestCode = nextRequestCode++
        pendingResults[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val onResult = pendingResults.remove(requestCode)
        if (onResult != null) onResult(resultCode, data)
        else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack()
        else super.onBackPressed()
    }
}
