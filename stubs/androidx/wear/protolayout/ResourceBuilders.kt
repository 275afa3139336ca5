/*
 * Stands in for ProtoLayout's ResourceBuilders (androidx.wear.protolayout): a tile's resource bundle,
 * known by its version.
 */
package androidx.wear.protolayout

object ResourceBuilders {
    class Resources private constructor(val version: String) {
        class Builder {
            private var version = ""
            fun setVersion(version: String) = apply { this.version = version }
            fun build() = Resources(version)
        }
    }
}
