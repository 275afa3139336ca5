/*
 * Answers complication requests only for the photo-image type, rendering the prayer ring with
 * Ring, encoding it as PNG bytes and wrapping them in an Icon with a fixed text description. Any
 * other requested type, or a render that yields null, returns null. The image is rebuilt on every
 * request. The preview is always null.
 */
package com.draverio.deen360.wear

import android.graphics.drawable.Icon
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.PhotoImageComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService

/**
 * Serves the prayer ring as a PHOTO_IMAGE complication. No preview data is provided.
 */
class PrayerRingComplication : SuspendingComplicationDataSourceService() {

    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        if (request.complicationType != ComplicationType.PHOTO_IMAGE) return null
        val bmp = Ring.render(this) ?: return null
        val bytes = Ring.png(bmp)
        // The Icon is built from the whole PNG array, from offset 0 to its full length.
        val icon = Icon.createWithData(bytes, 0, bytes.size)
        val text = PlainComplicationText.Builder("Prayer times ring").build()

        return PhotoImageComplicationData.Builder(icon, text).build()
    }

    override fun getPreviewData(type: ComplicationType): ComplicationData? = null
}
