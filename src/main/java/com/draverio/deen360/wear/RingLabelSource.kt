/*
 * Serves one entry of RingData.labels as a ranged-value complication, picked by the slot index
 * each subclass passes in. The labels are rebuilt from the current time on every request.
 */
package com.draverio.deen360.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.datasource.ComplicationRequest

import java.time.ZonedDateTime

/** Serves the ring label at [index] as a ranged-value complication. */
abstract class RingLabelSource(private val index: Int) : RingSource() {
    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        if (request.complicationType != ComplicationType.RANGED_VALUE) return null
        // A slot past the end of the list answers with no-data.
        val l = RingData.labels(this, ZonedDateTime.now()).getOrNull(index)
            ?: return RingData.empty()
        return RingData.ranged(l.value, 0f, l.max, l.time, l.name)
    }
}
