// Stand-in for supabase-kt's Android-only auth pieces, which its JVM artifact lacks: Custom Tabs as
// the default way to open the sign-in page, and the return link handled by handleDeeplinks. They
// hand on to the JVM client: the page opens as an ACTION_VIEW intent, and a PKCE return link's
// `code` goes to auth.exchangeCodeForSession.
package io.github.jan.supabase.auth

import android.app.ActivityThread
import android.content.Intent
import android.net.Uri
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

sealed interface ExternalAuthAction {
    /** Opens the sign-in page in the browser, as Custom Tabs does on a device. */
    class CustomTabs : ExternalAuthAction
}

@OptIn(SupabaseExperimental::class)
/** Setting it points sign-in pages at the app's return link (scheme://host) and opens them in the browser. */
var AuthConfig.defaultExternalAuthAction: ExternalAuthAction
    get() = ExternalAuthAction.CustomTabs()
    set(_) {
        defaultRedirectUrl = "$scheme://$host"
        urlLauncher = object : UrlLauncher {
            override suspend fun openUrl(supabase: SupabaseClient, url: String) {
                val app = ActivityThread.currentApplication()
                app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

/** Finishes a sign-in from the app's return link: the PKCE `code` becomes a session. */
fun SupabaseClient.handleDeeplinks(
    intent: Intent,
    onSessionSuccess: (UserSession) -> Unit = {},
    onError: (Throwable) -> Unit = {},
) {
    val data = intent.data ?: return
    val config = auth.config
    if (data.scheme != config.scheme || data.host != config.host) return
    val code = data.getQueryParameter("code") ?: return onError(IllegalStateException(
        data.getQueryParameter("error_description") ?: "no code in the return link"))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { auth.exchangeCodeForSession(code) }.onSuccess(onSessionSuccess).onFailure(onError)
    }
}
