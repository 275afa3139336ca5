/*
 * Holds the dua-after-adhan recording's file name as a private file-level constant, and the
 * foreground service that plays one prayer's Adhan, chime or spoken alarm on the phone and on the
 * chosen Cast speakers, then the dua when chosen. A real alarm also arms the next one, since
 * AlarmReceiver returns once the service is started.
 */
package com.draverio.smartazan

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import su.litvak.chromecast.api.v2.ChromeCast
import su.litvak.chromecast.api.v2.MediaStatus

private const val DUA_FILE = "dua-after-adhan.mp3"

/** Plays the Adhan (or alarm) for one prayer in the foreground. */
class AzanService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prayer = intent?.getStringExtra("prayer")
        if (intent?.action == ACTION_STOP || prayer == null) { stop(this); return START_NOT_STICKY }
        val app = applicationContext
        val test = intent.getBooleanExtra("test", false)
        val s = AppSettings.load(app)
        // A ▶ test of an unsaved draft brings its own sound, Adhan and chime.
        val ps = if (intent.hasExtra("sound")) PrayerSetting(true, intent.getStringExtra("azan") ?: "Azan.mp3", 0,
            intent.getStringExtra("sound") ?: "azan", intent.getStringExtra("chime") ?: "soft_bell")
            else s.prayers[prayer] ?: PrayerSetting()
        val dua = if (intent.hasExtra("dua")) intent.getBooleanExtra("dua", false) else s.duaAfterAzan
        val chime = ps.sound == "chime"
        val alarm = chime && alarmStyle(app)

        halt(app)
        current = prayer
        val n = notification(app, prayer, alarm)
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTIF, n)
        if (alarm) {
            ringing.value = prayer
            (app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)
                ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
            if (Settings.canDrawOverlays(app)) runCatching { app.startActivity(alarmScreen(app, prayer)) }
        }
        if (!test) CoroutineScope(Dispatchers.IO).launch { runCatching { Scheduler.scheduleNext(app) } }

        job = scope.launch {
            val phone = if (s.playOnPhone) launch {
                val first = if (chime) chimeUri(app, ps.chime, prayer) else
                    CustomAzan.active(app) ?: AzanCatalog.rawResource(ps.azan)?.let { rawUri(app, it) }
                        ?: Uri.parse(AzanCatalog.url(ps.azan))
                val vol = s.phoneVolume / 100f
                if (first != null) play(app, first, alarm, vol)
                if (!chime && dua) play(app, rawUri(app, R.raw.dua_after_adhan), false, vol)
            } else null
            val cast = if (s.playOnCast && s.castTargets.isNotEmpty()) launch(Dispatchers.IO) {
                val url = if (chime) Chimes.url(ps.chime) else AzanCatalog.url(ps.azan)
                val ok = castAll(s.castTargets, s.castVolume, url, if (!chime && dua) AzanCatalog.url(DUA_FILE) else null)
                if (!ok) speakersNote(app, prayer)
            } else null
            phone?.join(); cast?.join()
            if (!alarm) stop(app)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "azan"
        private const val CHANNEL_ALARM = "azan_alarm"
        private const val NOTIF = 5300
        private const val ACTION_STOP = "com.draverio.smartazan.AZAN_STOP"
        private const val MEDIA_APP = "CC1AD845"

        /** The prayer whose alarm is ringing (alarm style only), or null. */
        val ringing = mutableStateOf<String?>(null)

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private var job: Job? = null
        private var player: MediaPlayer? = null
        private var current: String? = null
        private val casts = CopyOnWriteArrayList<ChromeCast>()

        fun start(ctx: Context, prayer: String, test: Boolean, ps: PrayerSetting? = null, dua: Boolean? = null) {
            val app = ctx.applicationContext
            val i = Intent(app, AzanService::class.java).putExtra("prayer", prayer).putExtra("test", test)
            if (ps != null) i.putExtra("azan", ps.azan).putExtra("sound", ps.sound).putExtra("chime", ps.chime)
            if (dua != null) i.putExtra("dua", dua)
            app.startForegroundService(i)
        }

        fun stop(ctx: Context) {
            val app = ctx.applicationContext
            halt(app)
            current = null
            runCatching { app.stopService(Intent(app, AzanService::class.java)) }
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF)
        }

        /** Stops the ringing and rings again for the same prayer [minutes] from now. */
        fun snooze(ctx: Context, minutes: Int) {
            val app = ctx.applicationContext
            val p = ringing.value ?: current
            stop(app)
            if (p == null) return
            val pi = PendingIntent.getBroadcast(app, 101, Intent(app, SnoozeReceiver::class.java).putExtra("prayer", p),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            Scheduler.setAlarm(app, app.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
                System.currentTimeMillis() + minutes * 60_000L, pi)
        }

        fun alarmStyle(ctx: Context): Boolean =
            ctx.getSharedPreferences("alarm_chime", Context.MODE_PRIVATE).getBoolean("alarmStyle", false)

        fun setAlarmStyle(ctx: Context, on: Boolean) =
            ctx.getSharedPreferences("alarm_chime", Context.MODE_PRIVATE).edit().putBoolean("alarmStyle", on).apply()

        /** Ends phone and speaker playback and the vibration; the service itself keeps running. */
        private fun halt(app: Context) {
            job?.cancel(); job = null
            player?.let { runCatching { it.release() } }; player = null
            val cs = casts.toList(); casts.clear()
            if (cs.isNotEmpty()) CoroutineScope(Dispatchers.IO).launch {
                cs.forEach { runCatching { it.stopApp() }; runCatching { it.disconnect() } }
            }
            (app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.cancel()
            ringing.value = null
        }

        private fun rawUri(ctx: Context, raw: Int): Uri = Uri.parse("android.resource://${ctx.packageName}/$raw")

        private suspend fun chimeUri(ctx: Context, id: String, prayer: String): Uri? {
            val c = Chimes.get(id)
            return when {
                id == SpokenAlarm.ID -> SpokenAlarm.file(ctx, prayer)?.let { Uri.fromFile(it) }
                c.raw != null -> rawUri(ctx, c.raw)
                else -> RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
            }
        }

        /** Plays [uri] once (or until stopped when [loop]); returns when it ends or fails. */
        private suspend fun play(ctx: Context, uri: Uri, loop: Boolean, volume: Float) =
            suspendCancellableCoroutine<Unit> { c ->
                val mp = MediaPlayer()
                player = mp
                fun done(p: MediaPlayer) {
                    runCatching { p.release() }
                    if (player === p) player = null
                    if (c.isActive) c.resume(Unit)
                }
                c.invokeOnCancellation { scope.launch { runCatching { mp.release() } } }
                try {
                    mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    mp.setDataSource(ctx, uri)
                    mp.isLooping = loop
                    mp.setVolume(volume, volume)
                    mp.setOnPreparedListener { it.start() }
                    mp.setOnCompletionListener { done(it) }
                    mp.setOnErrorListener { p, _, _ -> done(p); true }
                    mp.prepareAsync()
                } catch (e: Exception) { done(mp) }
            }

        /** Casts [url] (then [duaUrl]) to every speaker at once; false if any could not play it. */
        private suspend fun castAll(targets: List<CastTarget>, volume: Int, url: String, duaUrl: String?): Boolean =
            coroutineScope {
                targets.map { t ->
                    async {
                        runCatching {
                            val cc = ChromeCast(t.host, t.port)
                            casts += cc
                            cc.connect()
                            cc.setVolume(volume / 100f)
                            if (!cc.isAppRunning(MEDIA_APP)) cc.launchApp(MEDIA_APP)
                            cc.load("Adhan", null, url, "audio/mpeg")
                            if (duaUrl != null) {
                                // The dua follows once the speaker has gone idle after the Adhan.
                                do { delay(2000) } while (cc.mediaStatus?.playerState.let { it != null && it != MediaStatus.PlayerState.IDLE })
                                cc.load("Dua", null, duaUrl, "audio/mpeg")
                            }
                        }.isSuccess
                    }
                }.awaitAll().all { it }
            }

        private fun channels(nm: NotificationManager) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Adhan", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { setSound(null, null) })
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ALARM, "Prayer alarm", NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) })
        }

        private fun alarmScreen(ctx: Context, prayer: String) = Intent(ctx, PrayerAlarmActivity::class.java)
            .putExtra("prayer", prayer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        private fun notification(ctx: Context, prayer: String, alarm: Boolean): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channels(nm)
            val stopPi = PendingIntent.getService(ctx, 5301, Intent(ctx, AzanService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val b = Notification.Builder(ctx, if (alarm) CHANNEL_ALARM else CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_azan)
                .setContentTitle("${prayerLabel(prayer)} · it's time to pray")
                .setContentText(prayerArabic(prayer) ?: "Adhan")
                .setCategory(if (alarm) Notification.CATEGORY_ALARM else Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setDeleteIntent(stopPi)
                .addAction(Notification.Action.Builder(null, "■ Stop", stopPi).build())
            if (alarm) {
                val full = PendingIntent.getActivity(ctx, 5302, alarmScreen(ctx, prayer),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                b.setFullScreenIntent(full, true).setContentIntent(full)
            }
            return b.build()
        }

        private fun speakersNote(ctx: Context, prayer: String) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channels(nm)
            nm.notify(NOTIF + 1, Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_azan)
                .setContentTitle("Speakers didn't play the ${prayerLabel(prayer)} Adhan")
                .setContentText("They couldn't be reached – are you on your home Wi-Fi?")
                .setAutoCancel(true)
                .build())
        }
    }
}
