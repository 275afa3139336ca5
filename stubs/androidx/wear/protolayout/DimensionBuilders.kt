/*
 * Stands in for ProtoLayout's DimensionBuilders (androidx.wear.protolayout): sizes in sp and dp, and
 * the "fill the parent" dimension.
 */
package androidx.wear.protolayout

object DimensionBuilders {
    interface ContainerDimension
    interface SpacerDimension

    class SpProp internal constructor(val value: Float)
    class DpProp internal constructor(val value: Float) : ContainerDimension, SpacerDimension
    class ExpandedDimensionProp internal constructor() : ContainerDimension

    @JvmStatic fun sp(valueSp: Float) = SpProp(valueSp)
    @JvmStatic fun dp(valueDp: Float) = DpProp(valueDp)
    @JvmStatic fun expand() = ExpandedDimensionProp()
}
