// Stand-in for androidx.core's NotificationManagerCompat (not on Maven Central): hands on to the
// platform NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val nm: NotificationManager) {
    fun notify(id: Int, notification: Notification) = nm.notify(id, notification)
    fun cancel(id: Int) = nm.cancel(id)
    fun cancelAll() = nm.cancelAll()
    fun areNotificationsEnabled(): Boolean = nm.areNotificationsEnabled()

    companion object {
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
