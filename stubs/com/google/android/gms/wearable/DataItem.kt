/*
 * Stands in for Play services' DataItem, DataItemBuffer and DataMapItem
 * (com.google.android.gms.wearable): a stored data item, the list of them, and its DataMap view.
 */
package com.google.android.gms.wearable

import android.net.Uri

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataItemBuffer internal constructor(private val items: List<DataItem>) : Iterable<DataItem> {
    override fun iterator() = items.iterator()

    fun release() {}
}

class DataMapItem private constructor(val uri: Uri, val dataMap: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.uri, dataItem.dataMap.copy())
    }
}
