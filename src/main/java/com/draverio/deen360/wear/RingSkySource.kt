/*
 * Reports whether the current view is night as a ranged value of 1 or 0 over 0..1, or no-data when
 * Phase has no view.
 */
package com.draverio.deen360.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.datasource.ComplicationRequest

import java.time.ZonedDateTime

// Night rides the value: 0 day / 1 night.
class RingSkySource : RingSource() {
    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        // Only ranged-value requests are answered, and other types get null.
        if (request.complicationType != ComplicationType.RANGED_VALUE) return null
        if (Phase.view(this) == null) return RingData.empty()
        return RingData.ranged(if (RingData.night(this, ZonedDateTime.now())) 1f else 0f, 0f, 1f)
    }
}
