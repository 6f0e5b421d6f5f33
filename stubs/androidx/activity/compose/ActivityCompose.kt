// Stand-in for androidx.activity.compose (Android-only, not on Maven Central): setContent hosts the
// composition in Compose's offscreen ImageComposeScene, the screen here, sized from the display and
// run on the main looper; BackHandler and rememberLauncherForActivityResult hand on to the activity.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.android.asCoroutineDispatcher

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    val dm = resources.displayMetrics
    val view: View = window.decorView
    composeScene = ImageComposeScene(dm.widthPixels, dm.heightPixels, Density(dm.density, resources.configuration.fontScale),
        Handler(Looper.getMainLooper()).asCoroutineDispatcher()) {
        CompositionLocalProvider(
            LocalContext provides this, LocalView provides view, LocalLifecycleOwner provides this,
        ) { content() }
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // When the context is not a ComponentActivity, nothing is registered and no error is raised,
    // so back presses never reach onBack; androidx's BackHandler instead requires an
    // OnBackPressedDispatcherOwner in the composition and throws without one.
    val activity = LocalContext.current as? ComponentActivity ?: return
    val current = rememberUpdatedState(onBack)
    val entry = remember { ComponentActivity.BackEntry(enabled) { current.value() } }
    SideEffect { entry.enabled = enabled }
    DisposableEffect(activity) {
        activity.backHandlers.add(entry)
        onDispose { activity.backHandlers.remove(entry) }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    internal val code: Int,
) {
    fun launch(input: I) = contract.launch(activity, code, input)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    val launcher = remember { ManagedActivityResultLauncher(activity, contract, activity.nextRequestCode++) }
    DisposableEffect(launcher) {
        contract.register(activity, launcher.code) { current.value(it) }
        onDispose { activity.permissionResults.remove(launcher.code) }
    }
    return launcher
}
