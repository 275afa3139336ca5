/*
 * Stands in for Wear complications' ComplicationData, ComplicationType and NoDataComplicationData
 * (androidx.wear.watchface.complications.data): the data a complication source hands the watch face.
 */
package androidx.wear.watchface.complications.data

import android.app.PendingIntent

enum class ComplicationType { NO_DATA, SHORT_TEXT, LONG_TEXT, RANGED_VALUE, PHOTO_IMAGE, WEIGHTED_ELEMENTS }

abstract class ComplicationData internal constructor(val type: ComplicationType, val tapAction: PendingIntent?)

class NoDataComplicationData : ComplicationData(ComplicationType.NO_DATA, null)
