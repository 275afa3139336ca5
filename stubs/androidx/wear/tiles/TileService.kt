/*
 * Stands in for Wear Tiles' TileService and TileUpdater (androidx.wear.tiles): a Service whose tile
 * and resources are asked for by the tile host; an update request is a broadcast to that host naming
 * the tile's component.
 */
package androidx.wear.tiles

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.ResourceBuilders
import com.google.common.util.concurrent.ListenableFuture

abstract class TileService : Service() {
    abstract fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile>

    abstract fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources>

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_REQUEST_TILE_UPDATE = "androidx.wear.tiles.action.REQUEST_TILE_UPDATE"
        const val EXTRA_TILE_COMPONENT = "androidx.wear.tiles.extra.TILE_COMPONENT"

        @JvmStatic
        fun getUpdater(context: Context) = TileUpdater { tileService ->
            context.sendBroadcast(Intent(ACTION_REQUEST_TILE_UPDATE)
                .putExtra(EXTRA_TILE_COMPONENT, ComponentName(context, tileService)))
        }
    }
}

fun interface TileUpdater {
    fun requestUpdate(tileService: Class<out TileService>)
}
