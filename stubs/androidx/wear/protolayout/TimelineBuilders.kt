/*
 * Stands in for ProtoLayout's TimelineBuilders (androidx.wear.protolayout): a timeline keeps its
 * entries, each entry its layout and validity interval.
 */
package androidx.wear.protolayout

object TimelineBuilders {
    /**
     * Built only through its Builder; the library also offers Timeline.fromLayoutElement for a
     * single always-valid entry, absent here.
     */
    class Timeline private constructor(val timelineEntries: List<TimelineEntry>) {
        class Builder {
            private val entries = mutableListOf<TimelineEntry>()
            fun addTimelineEntry(timelineEntry: TimelineEntry) = apply { entries += timelineEntry }
            fun build() = Timeline(entries.toList())
        }
    }

    class TimelineEntry private constructor(val layout: LayoutElementBuilders.Layout?, val validity: TimeInterval?) {
        class Builder {
            private var layout: LayoutElementBuilders.Layout? = null
            private var validity: TimeInterval? = null
            fun setLayout(layout: LayoutElementBuilders.Layout) = apply { this.layout = layout }
            fun setValidity(validity: TimeInterval) = apply { this.validity = validity }
            fun build() = TimelineEntry(layout, validity)
        }
    }

    class TimeInterval private constructor(val startMillis: Long, val endMillis: Long) {
        class Builder {
            private var startMillis = 0L
            private var endMillis = Long.MAX_VALUE
            fun setStartMillis(startMillis: Long) = apply { this.startMillis = startMillis }
            fun setEndMillis(endMillis: Long) = apply { this.endMillis = endMillis }
            fun build() = TimeInterval(startMillis, endMillis)
        }
    }
}
