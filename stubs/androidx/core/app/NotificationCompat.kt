/*
 * Stands in for androidx.core's NotificationCompat: its Builder and DecoratedCustomViewStyle hand each
 * setting on to the platform's Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews

class NotificationCompat private constructor() {

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setColor(argb: Int) = apply { builder.setColor(argb) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSubText(text: CharSequence?) = apply { builder.setSubText(text) }
        fun setCustomContentView(contentView: RemoteViews?) = apply { builder.setCustomContentView(contentView) }
        fun setCustomBigContentView(contentView: RemoteViews?) = apply { builder.setCustomBigContentView(contentView) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.platformStyle()) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setDeleteIntent(intent: PendingIntent?) = apply { builder.setDeleteIntent(intent) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }

        /**
         * The channel owns sound and vibration, so silence comes from group alerting: a notification in
         * a group alerts only as the group's summary, and this group has none.
         */
        fun setSilent(silent: Boolean) = apply {
            // setSilent(false) never undoes an earlier setSilent(true) here, unlike the library,
            // which keeps only the last value and applies it when the notification is built.
            if (silent) builder.setGroup(GROUP_KEY_SILENT).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        }

        fun build(): Notification = builder.build()
    }

    abstract class Style {
        internal abstract fun platformStyle(): Notification.Style
    }

    class DecoratedCustomViewStyle : Style() {
        override fun platformStyle(): Notification.Style = Notification.DecoratedCustomViewStyle()
    }

    companion object {
        const val PRIORITY_LOW = Notification.PRIORITY_LOW
        const val CATEGORY_REMINDER = Notification.CATEGORY_REMINDER
        const val CATEGORY_TRANSPORT = Notification.CATEGORY_TRANSPORT
        const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
        const val GROUP_KEY_SILENT = "silent"
    }
}
