// Stand-in for androidx.core's NotificationCompat (not on Maven Central): the builder calls the app
// makes, handed on to android.app.Notification.Builder. Calls that Android 15 lacks
// (setSilent, setRequestPromotedOngoing, setShortCriticalText) keep their value in the extras.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap

object NotificationCompat {
    const val CATEGORY_ALARM = Notification.CATEGORY_ALARM
    const val CATEGORY_REMINDER = Notification.CATEGORY_REMINDER
    const val CATEGORY_STOPWATCH = Notification.CATEGORY_STOPWATCH
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    const val EXTRA_SILENT = "androidx.core.app.extra.SILENT"
    const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
    const val EXTRA_SHORT_CRITICAL_TEXT = "android.shortCriticalText"

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }

    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(only: Boolean) = apply { b.setOnlyAlertOnce(only) }
        /**
         * Only records the flag in the extras; NotificationCompat also strips sound and vibration
         * from the built notification when silent is set, which does not happen here.
         */
        fun setSilent(silent: Boolean) = apply { b.extras.putBoolean(EXTRA_SILENT, silent) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { b.setVisibility(visibility) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setRequestPromotedOngoing(request: Boolean) = apply { b.extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, request) }
        fun setShortCriticalText(text: String?) = apply { b.extras.putString(EXTRA_SHORT_CRITICAL_TEXT, text) }
        fun setWhen(time: Long) = apply { b.setWhen(time) }
        fun setShowWhen(show: Boolean) = apply { b.setShowWhen(show) }
        fun setUsesChronometer(uses: Boolean) = apply { b.setUsesChronometer(uses) }
        fun setChronometerCountDown(down: Boolean) = apply { b.setChronometerCountDown(down) }
        fun setStyle(style: BigTextStyle) = apply { b.setStyle(style.style) }
        fun setAutoCancel(auto: Boolean) = apply { b.setAutoCancel(auto) }
        fun setColor(argb: Int) = apply { b.setColor(argb) }
        fun setLargeIcon(bitmap: Bitmap?) = apply { b.setLargeIcon(bitmap) }
        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply {
            // The icon argument is ignored and the action gets a null icon, whereas
            // NotificationCompat passes the icon on to the action.
            b.addAction(Notification.Action.Builder(null, title, intent).build())
        }
        fun build(): Notification = b.build()
    }
}
