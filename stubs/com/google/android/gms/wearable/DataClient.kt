/*
 * Stands in for Play services' DataClient (com.google.android.gms.wearable): keeps the data items of
 * this application; a put whose data differ from the stored item reaches the onDataChanged of the
 * listener services whose filters match its path.
 */
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DataClient internal constructor(private val app: Context) {
    val dataItems: Task<DataItemBuffer>
        get() = Tasks.forResult(DataItemBuffer(DataLayer.items(app)))

    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        val item = DataItem(request.uri, request.dataMap.copy())
        if (DataLayer.put(app, item)) {
            DataLayer.deliver(app, DataLayer.ACTION_DATA_CHANGED, item.uri) {
                it.onDataChanged(DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, item))))
            }
        }
        return Tasks.forResult(item)
    }
}
