/*
 * Stands in for Play services' MessageClient (com.google.android.gms.wearable): a message sent to the
 * peer node reaches the onMessageReceived of the listener services whose filters match its path.
 */
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicInteger

class MessageClient internal constructor(private val app: Context) {
    fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
        if (nodeId != DataLayer.PEER_NODE) return Tasks.forException(IllegalStateException("Node not connected: $nodeId"))
        val event = MessageEvent(path, data ?: ByteArray(0), DataLayer.LOCAL_NODE, requests.incrementAndGet())
        DataLayer.deliver(app, DataLayer.ACTION_MESSAGE_RECEIVED, DataLayer.uri(event.sourceNodeId, path)) {
            it.onMessageReceived(event)
        }
        return Tasks.forResult(event.requestId)
    }

    private companion object {
        val requests = AtomicInteger()
    }
}

class MessageEvent internal constructor(val path: String, val data: ByteArray, val sourceNodeId: String, val requestId: Int)
