// Stand-in for androidx.activity.ComponentActivity (Android-only, not on Maven Central): an
// Activity that is a LifecycleOwner, keeps the back handlers and permission callbacks that the
// compose stand-ins register, and holds the screen that setContent composes into.
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** A back handler from BackHandler; the newest enabled one gets the back press. */
    class BackEntry(var enabled: Boolean, val onBack: () -> Unit)
    internal val backHandlers = mutableListOf<BackEntry>()
    internal val permissionResults = HashMap<Int, (Boolean) -> Unit>()
    internal var nextRequestCode = 1

    /** The screen here: setContent composes into it; closed with the activity. */
    var composeScene: ImageComposeScene? = null
        internal set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }
    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeScene?.close(); composeScene = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val h = backHandlers.lastOrNull { it.enabled }
        @Suppress("DEPRECATION")
        if (h != null) h.onBack() else super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResults[requestCode]?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}

/** Lets the content draw behind the system bars. */
fun ComponentActivity.enableEdgeToEdge() {
    window?.setDecorFitsSystemWindows(false)
}
