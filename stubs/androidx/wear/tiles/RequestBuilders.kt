/*
 * Stands in for Wear Tiles' RequestBuilders (androidx.wear.tiles): the requests the tile host sends
 * to a TileService.
 */
package androidx.wear.tiles

object RequestBuilders {
    class TileRequest private constructor() {
        class Builder {
            fun build() = TileRequest()
        }
    }

    class ResourcesRequest private constructor() {
        class Builder {
            fun build() = ResourcesRequest()
        }
    }
}
