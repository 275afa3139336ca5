/*
 * The direction and distance to the Kaaba from a place, worked out with the same great-circle
 * formulas that the mosque list uses.
 */
package com.draverio.smartazan

object Qibla {
    private const val KAABA_LAT = 21.4225
    private const val KAABA_LON = 39.8262

    /** Bearing to the Kaaba in degrees clockwise from true north (0..360). */
    fun bearing(lat: Double, lon: Double): Double = Mosques.bearing(lat, lon, KAABA_LAT, KAABA_LON)

    fun distanceKm(lat: Double, lon: Double): Double = Mosques.distanceKm(lat, lon, KAABA_LAT, KAABA_LON)

    fun compassPoint(deg: Double): String = compass(deg)
}
