/*
 * Stands in for Play services' DataEvent and DataEventBuffer (com.google.android.gms.wearable): the
 * changes handed to WearableListenerService.onDataChanged.
 */
package com.google.android.gms.wearable

class DataEvent internal constructor(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataEventBuffer internal constructor(private val events: List<DataEvent>) : Iterable<DataEvent> {
    override fun iterator() = events.iterator()

    fun release() {}
}
