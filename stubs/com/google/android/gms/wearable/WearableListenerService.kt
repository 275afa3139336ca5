/*
 * Stands in for Play services' WearableListenerService (com.google.android.gms.wearable): a Service
 * that the Data Layer stand-in creates, on the application context, for each delivery that its
 * manifest filter matches.
 */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class WearableListenerService : Service() {
    open fun onDataChanged(dataEvents: DataEventBuffer) {}

    open fun onMessageReceived(messageEvent: MessageEvent) {}

    override fun onBind(intent: Intent?): IBinder? = null

    internal fun attach(base: Context) = attachBaseContext(base)
}
