/*
 * Common base for the ring's suspending complication services, so every ring source returns null
 * preview data for every complication type.
 */
package com.draverio.deen360.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService

/** Base for the ring's complication sources; no preview data. */
abstract class RingSource : SuspendingComplicationDataSourceService() {
    override fun getPreviewData(type: ComplicationType): ComplicationData? = null
}
