/*
 * Stands in for Play services' Wearable API (com.google.android.gms.wearable.Wearable): the Data
 * Layer between the phone app and the watch app, both running in this one process. Data items are
 * kept per application; a put that changes an item, and a message sent to the peer node, are handed
 * at once, on the caller's thread, to the WearableListenerService entries of the manifest whose
 * intent filters match (actions DATA_CHANGED / MESSAGE_RECEIVED, data wear://<node><path>).
 */
package com.google.android.gms.wearable

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.WeakHashMap

object Wearable {
    @JvmStatic
    fun getDataClient(context: Context) = DataClient(context.applicationContext)

    @JvmStatic
    fun getMessageClient(context: Context) = MessageClient(context.applicationContext)

    @JvmStatic
    fun getNodeClient(context: Context) = NodeClient()
}

internal object DataLayer {
    const val ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED"
    const val ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED"
    const val LOCAL_NODE = "local"
    const val PEER_NODE = "peer"

    private val stores = WeakHashMap<Context, LinkedHashMap<Uri, DataItem>>()

    fun uri(node: String, path: String): Uri = Uri.Builder().scheme("wear").authority(node).path(path).build()

    fun items(app: Context): List<DataItem> = synchronized(stores) { stores[app]?.values?.toList().orEmpty() }

    /** Stores the item; true when it is new or its data differ from the stored one. */
    fun put(app: Context, item: DataItem): Boolean = synchronized(stores) {
        stores.getOrPut(app) { LinkedHashMap() }.put(item.uri, item)?.dataMap != item.dataMap
    }

    fun deliver(app: Context, action: String, uri: Uri, call: (WearableListenerService) -> Unit) {
        val found = app.packageManager.queryIntentServices(Intent(action, uri).setPackage(app.packageName), 0)
        for (info in found) {
            val service = Class.forName(info.serviceInfo.name, true, DataLayer::class.java.classLoader)
                .getDeclaredConstructor().newInstance() as WearableListenerService
            service.attach(app)
            service.onCreate()
            try { call(service) } finally { service.onDestroy() }
        }
    }
}
