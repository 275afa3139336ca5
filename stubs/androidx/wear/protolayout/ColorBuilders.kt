/*
 * Stands in for ProtoLayout's ColorBuilders (androidx.wear.protolayout): a colour as packed ARGB.
 */
package androidx.wear.protolayout

object ColorBuilders {
    class ColorProp internal constructor(val argb: Int)

    @JvmStatic fun argb(colorArgb: Int) = ColorProp(colorArgb)
}
