/*
 * Stands in for Wear complications' texts (androidx.wear.watchface.complications.data): plain text,
 * and a countdown text that the watch face renders for the moment it draws.
 */
package androidx.wear.watchface.complications.data

import android.content.res.Resources
import java.time.Duration
import java.time.Instant

interface ComplicationText {
    fun getTextAt(resources: Resources, instant: Instant): CharSequence
}

class PlainComplicationText private constructor(val text: CharSequence) : ComplicationText {
    override fun getTextAt(resources: Resources, instant: Instant) = text

    class Builder(private val text: CharSequence) {
        fun build() = PlainComplicationText(text)
    }
}

enum class TimeDifferenceStyle { SHORT_DUAL_UNIT }

class CountDownTimeReference(val instant: Instant)

class TimeDifferenceComplicationText private constructor(
    val style: TimeDifferenceStyle, val countDownTimeReference: CountDownTimeReference
) : ComplicationText {
    /** Time left until the reference, in whole minutes rounded up, as its two largest units ("2h 5m"). */
    override fun getTextAt(resources: Resources, instant: Instant): CharSequence {
        val left = Duration.between(instant, countDownTimeReference.instant).coerceAtLeast(Duration.ZERO)
        val minutes = (left.seconds + 59) / 60
        val d = minutes / (24 * 60); val h = minutes / 60 % 24; val m = minutes % 60
        return when {
            d > 0 -> if (h > 0) "${d}d ${h}h" else "${d}d"
            h > 0 -> if (m > 0) "${h}h ${m}m" else "${h}h"
            else -> "${m}m"
        }
    }

    class Builder(private val style: TimeDifferenceStyle, private val countDownTimeReference: CountDownTimeReference) {
        fun build() = TimeDifferenceComplicationText(style, countDownTimeReference)
    }
}
