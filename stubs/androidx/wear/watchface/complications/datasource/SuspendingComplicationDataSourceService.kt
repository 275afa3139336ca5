/*
 * Stands in for Wear complications' SuspendingComplicationDataSourceService and ComplicationRequest
 * (androidx.wear.watchface.complications.datasource): a Service that the complication host asks for
 * data of a type, or for preview data.
 */
package androidx.wear.watchface.complications.datasource

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType

abstract class SuspendingComplicationDataSourceService : Service() {
    abstract suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData?

    abstract fun getPreviewData(type: ComplicationType): ComplicationData?

    override fun onBind(intent: Intent?): IBinder? = null
}

class ComplicationRequest(val complicationInstanceId: Int, val complicationType: ComplicationType)
