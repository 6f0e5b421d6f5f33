// Stand-in for androidx.activity.result.contract (Android-only, not on Maven Central): the one
// contract the app uses, asking for a runtime permission through Activity.requestPermissions; the
// answer comes back from onRequestPermissionsResult.
package androidx.activity.result.contract

import androidx.activity.ComponentActivity

abstract class ActivityResultContract<I, O> {
    internal abstract fun launch(activity: ComponentActivity, code: Int, input: I)
    internal abstract fun register(activity: ComponentActivity, code: Int, onResult: (O) -> Unit)
}

class ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: ComponentActivity, code: Int, input: String) =
            activity.requestPermissions(arrayOf(input), code)
        override fun register(activity: ComponentActivity, code: Int, onResult: (Boolean) -> Unit) {
            activity.permissionResults[code] = onResult
        }
    }
}
