/*
 * One slide of a lesson; Arabic, transliteration and source may be null.
 */
package com.draverio.smartazan

data class LessonSlide(
    val pic: Pic, val title: String, val text: String,
    val arabic: String? = null, val translit: String? = null,
    val source: String? = null
)
