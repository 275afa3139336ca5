/*
 * Stands in for Wear Tiles' TileBuilders (androidx.wear.tiles): a tile keeps its resources version,
 * freshness interval and timeline.
 */
package androidx.wear.tiles

import androidx.wear.protolayout.TimelineBuilders

object TileBuilders {
    /**
     * Keeps only version, freshness and timeline; the library's Tile also carries state, absent
     * here.
     */
    class Tile private constructor(val resourcesVersion: String, val freshnessIntervalMillis: Long,
                                   val tileTimeline: TimelineBuilders.Timeline?) {
        class Builder {
            private var resourcesVersion = ""
            private var freshnessIntervalMillis = 0L
            private var tileTimeline: TimelineBuilders.Timeline? = null
            fun setResourcesVersion(resourcesVersion: String) = apply { this.resourcesVersion = resourcesVersion }
            fun setFreshnessIntervalMillis(freshnessIntervalMillis: Long) = apply { this.freshnessIntervalMillis = freshnessIntervalMillis }
            fun setTileTimeline(tileTimeline: TimelineBuilders.Timeline) = apply { this.tileTimeline = tileTimeline }
            fun build() = Tile(resourcesVersion, freshnessIntervalMillis, tileTimeline)
        }
    }
}
