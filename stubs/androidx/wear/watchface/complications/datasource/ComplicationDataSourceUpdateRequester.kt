/*
 * Stands in for Wear complications' ComplicationDataSourceUpdateRequester
 * (androidx.wear.watchface.complications.datasource): asks the complication host, by broadcast, to
 * request fresh data from every complication that a data source fills.
 */
package androidx.wear.watchface.complications.datasource

import android.content.ComponentName
import android.content.Context
import android.content.Intent

interface ComplicationDataSourceUpdateRequester {
    fun requestUpdateAll()

    companion object {
        const val ACTION_REQUEST_UPDATE_ALL = "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL"
        const val EXTRA_PROVIDER_COMPONENT = "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT"

        @JvmStatic
        fun create(context: Context, complicationDataSourceComponent: ComponentName) = object : ComplicationDataSourceUpdateRequester {
            override fun requestUpdateAll() {
                context.sendBroadcast(Intent(ACTION_REQUEST_UPDATE_ALL)
                    .putExtra(EXTRA_PROVIDER_COMPONENT, complicationDataSourceComponent))
            }
        }
    }
}
