/*
 * Stands in for Wear complications' WeightedElementsComplicationData
 * (androidx.wear.watchface.complications.data): coloured elements that share the complication in
 * proportion to their weights, drawn over a background colour.
 */
package androidx.wear.watchface.complications.data

class WeightedElementsComplicationData private constructor(
    val elements: List<Element>, val contentDescription: ComplicationText, val elementBackgroundColor: Int
) : ComplicationData(ComplicationType.WEIGHTED_ELEMENTS, null) {
    class Element(val weight: Float, val color: Int)

    class Builder(private val elements: List<Element>, private val contentDescription: ComplicationText) {
        private var elementBackgroundColor = 0
        fun setElementBackgroundColor(elementBackgroundColor: Int) = apply { this.elementBackgroundColor = elementBackgroundColor }
        fun build() = WeightedElementsComplicationData(elements.toList(), contentDescription, elementBackgroundColor)
    }

    companion object {
        @JvmStatic
        fun getMaxElements() = 20
    }
}
