/*
 * Supplies watch-face complication data that counts down to the next prayer. Each request asks
 * Phase.countdown for a title, a target time and a start time, and build turns them into
 * short-text, long-text or ranged-value data. Preview data feeds build fixed sample values
 * instead. Every variant shares one system-ticked countdown text, one spoken description and one
 * tap action that opens MainActivity.
 */
package com.draverio.deen360.wear

import android.app.PendingIntent
import android.content.Intent
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.CountDownTimeReference
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.data.TimeDifferenceComplicationText
import androidx.wear.watchface.complications.data.TimeDifferenceStyle
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService
import java.time.Duration
import java.time.ZonedDateTime

// ───────── Complication ─────────
class NextPrayerComplication : SuspendingComplicationDataSourceService() {

    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        // When Phase.countdown yields null, the request returns null and no data is sent.
        val c = Phase.countdown(this) ?: return null
        return build(request.complicationType, c.title, c.target, c.from)
    }

    /**
     * The sample prayer is 22 minutes ahead and counting began 127 minutes ago, so a ranged
     * preview shows about 127 of 149 minutes.
     */
    override fun getPreviewData(type: ComplicationType): ComplicationData? =
        build(
            type,
            "Maghrib",
            ZonedDateTime.now().plusMinutes(22),
            ZonedDateTime.now().minusMinutes(127)
        )

    private fun build(
        type: ComplicationType,
        name: String,
        at: ZonedDateTime,
        from: ZonedDateTime
    ): ComplicationData? {
        // Live countdown that system ticks down on the complication
        val countdown = TimeDifferenceComplicationText.Builder(
            TimeDifferenceStyle.SHORT_DUAL_UNIT,
            CountDownTimeReference(at.toInstant())
        ).build()

        val desc = PlainComplicationText.Builder("Next prayer $name at ${at.format(TIME)}").build()
        // Uses request code 0 with FLAG_IMMUTABLE, and every complication type gets this same
        // intent.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // Any type other than short text, long text or ranged value yields null.
        return when (type) {
            ComplicationType.SHORT_TEXT -> ShortTextComplicationData.Builder(
                text = countdown, contentDescription = desc
            ).setTitle(
                PlainComplicationText.Builder(name).build()
            ).setTapAction(tap).build()

            // Long text swaps the roles: the name and clock time form the body, and the countdown
            // becomes the title.
            ComplicationType.LONG_TEXT -> LongTextComplicationData.Builder(
                text = PlainComplicationText.Builder("$name ${at.format(TIME)}").build(),
                contentDescription = desc
            ).setTitle(countdown).setTapAction(tap).build()

            ComplicationType.RANGED_VALUE -> {
                // Whole minutes from start to target, floored at 1 so the maximum never reaches 0
                // when the two times are under a minute apart or reversed.
                val total = Duration.between(from, at).toMinutes().coerceAtLeast(1).toFloat()
                // Minutes elapsed since the start, clamped to the range 0 to total. For example,
                // with a start of 8:00, a target of 9:00 and a current time of 9:10, the 70
                // elapsed minutes are clamped to 60.
                val gone = Duration.between(from, ZonedDateTime.now()).toMinutes().toFloat()
                    .coerceIn(0f, total)
                RangedValueComplicationData.Builder(
                    value = gone, min = 0f, max = total, contentDescription = desc
                ).setText(countdown).setTitle(
                    PlainComplicationText.Builder(name).build()
                ).setTapAction(tap).build()
            }

            else -> null
        }
    }
}
