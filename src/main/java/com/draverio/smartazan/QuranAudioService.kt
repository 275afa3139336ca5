/*
 * Runs a mediaPlayback foreground service whose notification shows QuranAudio's state and carries
 * Pause and Stop actions. QuranAudio calls update after each change. With nothing playing, update
 * stops the service and cancels the notification; while running it re-posts the notification;
 * otherwise it starts the service, whose onStartCommand enters the foreground. Notification
 * buttons and the delete intent return through onStartCommand, which forwards them to QuranAudio
 * and then checks again whether anything is still playing.
 */
package com.draverio.smartazan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps Quran recitation alive when the screen is off: a mediaPlayback foreground
 * service that runs while [QuranAudio] is playing.
 *
 * Its notification is also the way to control playback: "Pause"/"Play" toggles
 * the player, and "Stop" (or dismissing the notification while paused) calls
 * [QuranAudio.stop], which tears down the player and stops this service.
 */
class QuranAudioService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> QuranAudio.togglePause()
            ACTION_STOP  -> QuranAudio.stop()    // caller stops this service
        }
        val n = build(this)
        // From API 29 the media playback service type is passed explicitly to startForeground.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else
            startForeground(NOTIF, n)
        // Checked after the action, so a Stop received here also drops the foreground state in the
        // same call.
        if (QuranAudio.now.value == null) {
            // Nothing to play any more: leave the foreground and stop.
            running = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Marks the service as in the foreground, so later update calls only re-post the
        // notification.
        running = true
        return START_NOT_STICKY
    }

    /**
     * Clearing the flag lets the next update start the service again.
     */
    override fun onDestroy() { running = false; super.onDestroy() }

    companion object {
        private const val CHANNEL = "quran_playback"
        private const val NOTIF = 5200
        const val ACTION_STOP  = "com.draverio.smartazan.QURAN_STOP"
        const val ACTION_PAUSE = "com.draverio.smartazan.QURAN_PAUSE"
        /**
         * Volatile so writes from update and from the service's lifecycle callbacks are seen
         * across threads.
         */
        @Volatile private var running = false

        fun update(ctx: Context) {
            val app = ctx.applicationContext
            if (QuranAudio.now.value == null) {
                // nothing playing → remove the service/notification
                if (running) runCatching { app.stopService(Intent(app, QuranAudioService::class.java)) }
                (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF)
                running = false
                return
            }
            if (running) {
                // already in the foreground → just refresh the notification
                (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIF, build(app))
            } else {
                // (re)start the foreground service
                try { app.startForegroundService(Intent(app, QuranAudioService::class.java)) }
                catch (_: Throwable) { /* can't start yet */ }
            }
        }

        /**
         * The request code keeps the Pause, Stop and delete PendingIntents apart, and
         * FLAG_UPDATE_CURRENT reuses a matching one.
         */
        private fun action(ctx: Context, a: String, code: Int): PendingIntent =
            PendingIntent.getService(ctx, code,
                Intent(ctx, QuranAudioService::class.java).setAction(a),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        private fun build(ctx: Context): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // IMPORTANCE_LOW, no sound + setSilent(true): the pause/stop player
            // notification should never beep or vibrate.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Quran recitation", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shows while the Quran is playing, with Pause and Stop"
                    setShowBadge(false)
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
            val n = QuranAudio.now.value
            val b = QuranData.cached()
            // With queue title "Morning" on verse 5 of a surah, the title reads "Morning · <surah
            // name> · verse 5". Without a position or cached data, the part after the queue title
            // is "Quran recitation".
            val title = (QuranAudio.queueTitle.value?.let { "$it · " } ?: "") +
                    if (n != null && b != null)
                        b.surah(n.s).name +
                        if (n.mode == QuranAudio.Mode.SURAH) " · whole surah" else " · verse ${n.v}"
                    else "Quran recitation"
            val paused = QuranAudio.paused.value
            // Tapping opens MainActivity with open_page 2, and SINGLE_TOP reuses an activity
            // already on top instead of stacking a new one.
            val openApp = PendingIntent.getActivity(ctx, 5201,
                Intent(ctx, MainActivity::class.java)
                    .putExtra("open_page", 2)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_azan)
                .setColor(0xFF0B1630.toInt())
                .setContentTitle(title)
                .setContentText((if (QuranAudio.loading.value) "Loading… · "
                                 else if (paused) "Paused · " else "") +
                                QuranAudio.reciter(ctx).name)
                .setOngoing(!paused)          // a paused (dismissible) player isn't sticky
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(openApp)
                // if the user swipes it away while paused it vanishes → stop playback
                .setDeleteIntent(action(ctx, ACTION_STOP, 5204))
                .addAction(0, if (paused) "▶ Play" else "❚❚ Pause",
                    action(ctx, ACTION_PAUSE, 5202))
                .addAction(0, "■ Stop", action(ctx, ACTION_STOP, 5203))
                .build()
        }
    }
}
