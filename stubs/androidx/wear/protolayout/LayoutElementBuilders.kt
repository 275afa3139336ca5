/*
 * Stands in for ProtoLayout's LayoutElementBuilders (androidx.wear.protolayout): layout elements
 * that keep what they were built with, so the tree can be read back.
 */
package androidx.wear.protolayout

object LayoutElementBuilders {
    const val HORIZONTAL_ALIGN_CENTER = 2

    interface LayoutElement

    class Layout private constructor(val root: LayoutElement?) {
        class Builder {
            private var root: LayoutElement? = null
            fun setRoot(root: LayoutElement) = apply { this.root = root }
            fun build() = Layout(root)
        }
    }

    /**
     * Keeps text, line limit and font; the library's Text also takes modifiers and multiline
     * alignment.
     */
    class Text private constructor(val text: String, val maxLines: Int, val fontStyle: FontStyle?) : LayoutElement {
        class Builder {
            private var text = ""
            private var maxLines = 1
            private var fontStyle: FontStyle? = null
            fun setText(text: String) = apply { this.text = text }
            fun setMaxLines(maxLines: Int) = apply { this.maxLines = maxLines }
            fun setFontStyle(fontStyle: FontStyle) = apply { this.fontStyle = fontStyle }
            fun build() = Text(text, maxLines, fontStyle)
        }
    }

    class FontStyle private constructor(val size: DimensionBuilders.SpProp?, val color: ColorBuilders.ColorProp?, val weight: Int?) {
        class Builder {
            private var size: DimensionBuilders.SpProp? = null
            private var color: ColorBuilders.ColorProp? = null
            private var weight: Int? = null
            fun setSize(size: DimensionBuilders.SpProp) = apply { this.size = size }
            fun setColor(color: ColorBuilders.ColorProp) = apply { this.color = color }
            fun setWeight(weight: Int) = apply { this.weight = weight }
            fun build() = FontStyle(size, color, weight)
        }
    }

    class Spacer private constructor(val width: DimensionBuilders.SpacerDimension?, val height: DimensionBuilders.SpacerDimension?) : LayoutElement {
        class Builder {
            private var width: DimensionBuilders.SpacerDimension? = null
            private var height: DimensionBuilders.SpacerDimension? = null
            fun setWidth(width: DimensionBuilders.SpacerDimension) = apply { this.width = width }
            fun setHeight(height: DimensionBuilders.SpacerDimension) = apply { this.height = height }
            fun build() = Spacer(width, height)
        }
    }

    /**
     * Keeps only size, modifiers and children; the library's Box also takes horizontal and
     * vertical alignment.
     */
    class Box private constructor(val width: DimensionBuilders.ContainerDimension?, val height: DimensionBuilders.ContainerDimension?,
                                  val modifiers: ModifiersBuilders.Modifiers?, val contents: List<LayoutElement>) : LayoutElement {
        class Builder {
            private var width: DimensionBuilders.ContainerDimension? = null
            private var height: DimensionBuilders.ContainerDimension? = null
            private var modifiers: ModifiersBuilders.Modifiers? = null
            private val contents = mutableListOf<LayoutElement>()
            fun setWidth(width: DimensionBuilders.ContainerDimension) = apply { this.width = width }
            fun setHeight(height: DimensionBuilders.ContainerDimension) = apply { this.height = height }
            fun setModifiers(modifiers: ModifiersBuilders.Modifiers) = apply { this.modifiers = modifiers }
            fun addContent(content: LayoutElement) = apply { contents += content }
            fun build() = Box(width, height, modifiers, contents.toList())
        }
    }

    /**
     * Takes only alignment and children; the library's Column also sets width, height and
     * modifiers.
     */
    class Column private constructor(val horizontalAlignment: Int?, val contents: List<LayoutElement>) : LayoutElement {
        class Builder {
            private var horizontalAlignment: Int? = null
            private val contents = mutableListOf<LayoutElement>()
            fun setHorizontalAlignment(horizontalAlignment: Int) = apply { this.horizontalAlignment = horizontalAlignment }
            fun addContent(content: LayoutElement) = apply { contents += content }
            fun build() = Column(horizontalAlignment, contents.toList())
        }
    }

    /**
     * Takes only children; the library's Row also sets width, height, modifiers and vertical
     * alignment.
     */
    class Row private constructor(val contents: List<LayoutElement>) : LayoutElement {
        class Builder {
            private val contents = mutableListOf<LayoutElement>()
            fun addContent(content: LayoutElement) = apply { contents += content }
            fun build() = Row(contents.toList())
        }
    }
}
