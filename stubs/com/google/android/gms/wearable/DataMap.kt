/*
 * Stands in for Play services' DataMap (com.google.android.gms.wearable): the keyed values of a data
 * item.
 */
package com.google.android.gms.wearable

class DataMap {
    private val values = LinkedHashMap<String, Any>()

    fun putString(key: String, value: String) { values[key] = value }

    fun putLong(key: String, value: Long) { values[key] = value }

    fun getString(key: String): String? = values[key] as? String

    internal fun copy() = DataMap().also { it.values.putAll(values) }

    override fun equals(other: Any?) = other is DataMap && other.values == values

    override fun hashCode() = values.hashCode()
}
