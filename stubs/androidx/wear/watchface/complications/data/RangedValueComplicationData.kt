/*
 * Stands in for Wear complications' RangedValueComplicationData
 * (androidx.wear.watchface.complications.data): a value within [min, max], with optional text, title
 * and tap action.
 */
package androidx.wear.watchface.complications.data

import android.app.PendingIntent

class RangedValueComplicationData private constructor(
    val value: Float, val min: Float, val max: Float, val contentDescription: ComplicationText,
    val text: ComplicationText?, val title: ComplicationText?, tapAction: PendingIntent?
) : ComplicationData(ComplicationType.RANGED_VALUE, tapAction) {
    /**
     * Takes only text, title and tap action; the library's builder also takes images and a colour
     * ramp.
     */
    class Builder(private val value: Float, private val min: Float, private val max: Float,
                  private val contentDescription: ComplicationText) {
        private var text: ComplicationText? = null
        private var title: ComplicationText? = null
        private var tapAction: PendingIntent? = null
        fun setText(text: ComplicationText?) = apply { this.text = text }
        fun setTitle(title: ComplicationText?) = apply { this.title = title }
        fun setTapAction(tapAction: PendingIntent?) = apply { this.tapAction = tapAction }
        fun build() = RangedValueComplicationData(value, min, max, contentDescription, text, title, tapAction)
    }
}
