/*
 * Stands in for Play services' PutDataMapRequest and PutDataRequest
 * (com.google.android.gms.wearable): a data item to be written at a path of the local node. Every put
 * is delivered at once, so setUrgent changes nothing.
 */
package com.google.android.gms.wearable

import android.net.Uri

class PutDataMapRequest private constructor(val uri: Uri) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(uri, dataMap.copy())

    companion object {
        @JvmStatic
        fun create(path: String) = PutDataMapRequest(DataLayer.uri(DataLayer.LOCAL_NODE, path))
    }
}

class PutDataRequest internal constructor(val uri: Uri, internal val dataMap: DataMap) {
    fun setUrgent(): PutDataRequest = this
}
