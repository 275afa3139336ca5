/*
 * Value type for one speaker that carries its display name and address.
 */
package com.draverio.smartazan

/** A Google Cast speaker on the LAN. [key] identifies it by host:port. */
data class CastTarget(val name: String, val host: String, val port: Int = 8009) {
    val key: String get() = "$host:$port"
}
