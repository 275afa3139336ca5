// Stands in for Play services' LocationServices (com.google.android.gms.location): hands out the
// GeofencingClient stand-in.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getGeofencingClient(ctx: Context) = GeofencingClient(ctx.applicationContext)
}
