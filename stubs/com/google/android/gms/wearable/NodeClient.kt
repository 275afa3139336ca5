/*
 * Stands in for Play services' NodeClient and Node (com.google.android.gms.wearable): one peer node,
 * the other side of the in-process Data Layer, is always connected.
 */
package com.google.android.gms.wearable

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(listOf(Node(DataLayer.PEER_NODE)))
}

class Node internal constructor(val id: String)
