/*
 * Five orderings, each pairing an enum constant with the text shown for it.
 */
package com.draverio.smartazan

/** Sort orders for the mosque list, with their display labels. */
internal enum class MosqueSort(val label: String) {
    NEAREST("Nearest"), RATING("Top rated"), REVIEWS("Most reviewed"),
    OPEN("Open now"), NAME("A–Z")
}
