/*
 * Holds one mosque's name, coordinates, address and contact details, plus optional rating, ratings
 * count, open-now flag and maps link.
 */
package com.draverio.smartazan

data class Mosque(
    val name: String,
    val lat: Double,
    val lon: Double,
    val km: Double,
    val bearing: Double,
    val address: String,
    val phone: String?,
    val website: String?,
    val rating: Double? = null,
    val ratings: Int = 0,
    val openNow: Boolean? = null,
    val mapsUri: String? = null,
)
