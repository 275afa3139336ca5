/*
 * Answers weighted-element complication requests with the current band pieces from RingData,
 * turned into one element per piece. Requests for any other type get null, and no pieces yield
 * RingData's empty data.
 */
package com.draverio.deen360.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.WeightedElementsComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import java.time.ZonedDateTime

/**
 * Complication source that serves the prayer-window band as weighted elements.
 */
class RingBandSource : RingSource() {
    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        if (request.complicationType != ComplicationType.WEIGHTED_ELEMENTS) return null
        val pieces = RingData.pieces(this, ZonedDateTime.now())
            ?: return RingData.empty()      // nothing to show yet
        // Pieces beyond the platform's element limit are dropped from the end, not merged.
        val elements = RingData.elements(pieces).take(WeightedElementsComplicationData.getMaxElements())
            .map { (deg, color) -> WeightedElementsComplicationData.Element(deg.toFloat(), color.toInt()) }
        return WeightedElementsComplicationData.Builder(elements, RingData.text("Prayer windows"))
            // track colour behind the elements
            .setElementBackgroundColor(RingData.TRACK)
            .build()
    }
}
