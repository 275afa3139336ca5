/*
 * Stands in for ProtoLayout's ModifiersBuilders (androidx.wear.protolayout): a layout element's
 * modifiers, here its click target.
 */
package androidx.wear.protolayout

object ModifiersBuilders {
    /**
     * Holds only a click target; the library's Modifiers also sets padding, background and
     * semantics.
     */
    class Modifiers private constructor(val clickable: Clickable?) {
        class Builder {
            private var clickable: Clickable? = null
            fun setClickable(clickable: Clickable) = apply { this.clickable = clickable }
            fun build() = Modifiers(clickable)
        }
    }

    class Clickable private constructor(val id: String, val onClick: ActionBuilders.Action?) {
        class Builder {
            private var id = ""
            private var onClick: ActionBuilders.Action? = null
            fun setId(id: String) = apply { this.id = id }
            fun setOnClick(onClick: ActionBuilders.Action) = apply { this.onClick = onClick }
            fun build() = Clickable(id, onClick)
        }
    }
}
