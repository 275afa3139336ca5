/*
 * Stands in for Wear complications' PhotoImageComplicationData
 * (androidx.wear.watchface.complications.data): an image filling the complication.
 */
package androidx.wear.watchface.complications.data

import android.graphics.drawable.Icon

class PhotoImageComplicationData private constructor(val photoImage: Icon, val contentDescription: ComplicationText) :
    ComplicationData(ComplicationType.PHOTO_IMAGE, null) {
    class Builder(private val photoImage: Icon, private val contentDescription: ComplicationText) {
        fun build() = PhotoImageComplicationData(photoImage, contentDescription)
    }
}
