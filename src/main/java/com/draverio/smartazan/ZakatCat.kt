/*
 * File-private immutable record whose equality and copy come from its fields.
 */
package com.draverio.smartazan

private data class ZakatCat(
    val key: String,
    val label: String,
    val hint: String,
    val grams: String? = null,
    val deduct: Boolean = false,
)
