/*
 * Saves the JSON string the phone writes under the key json at the state data path, one save per
 * changed item.
 */
package com.draverio.deen360.wear

import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService

// Stores the state JSON the phone sends on the "/deen360/state" data path.
class WatchListener : WearableListenerService() {
    override fun onDataChanged(events: DataEventBuffer) {
        for (e in events) {
            // Deletions and other paths are skipped, and an item without json saves nothing.
            if (e.type != com.google.android.gms.wearable.DataEvent.TYPE_CHANGED ||
                e.dataItem.uri.path != "/deen360/state") continue
            DataMapItem.fromDataItem(e.dataItem).dataMap.getString("json")?.let { State.save(this, it) }
        }
    }
}
