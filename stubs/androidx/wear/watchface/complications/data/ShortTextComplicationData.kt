/*
 * Stands in for Wear complications' ShortTextComplicationData and LongTextComplicationData
 * (androidx.wear.watchface.complications.data): a text with an optional title and tap action.
 */
package androidx.wear.watchface.complications.data

import android.app.PendingIntent

class ShortTextComplicationData private constructor(
    val text: ComplicationText, val contentDescription: ComplicationText, val title: ComplicationText?, tapAction: PendingIntent?
) : ComplicationData(ComplicationType.SHORT_TEXT, tapAction) {
    /**
     * Stores text, title and tap action only; the library's builder also takes monochromatic and
     * small images.
     */
    class Builder(private val text: ComplicationText, private val contentDescription: ComplicationText) {
        private var title: ComplicationText? = null
        private var tapAction: PendingIntent? = null
        fun setTitle(title: ComplicationText?) = apply { this.title = title }
        fun setTapAction(tapAction: PendingIntent?) = apply { this.tapAction = tapAction }
        fun build() = ShortTextComplicationData(text, contentDescription, title, tapAction)
    }
}

class LongTextComplicationData private constructor(
    val text: ComplicationText, val contentDescription: ComplicationText, val title: ComplicationText?, tapAction: PendingIntent?
) : ComplicationData(ComplicationType.LONG_TEXT, tapAction) {
    /**
     * Also lacks the library's image setters.
     */
    class Builder(private val text: ComplicationText, private val contentDescription: ComplicationText) {
        private var title: ComplicationText? = null
        private var tapAction: PendingIntent? = null
        fun setTitle(title: ComplicationText?) = apply { this.title = title }
        fun setTapAction(tapAction: PendingIntent?) = apply { this.tapAction = tapAction }
        fun build() = LongTextComplicationData(text, contentDescription, title, tapAction)
    }
}
