/*
 * One slide of a lesson; Arabic, transliteration and source may be null.
 */
package com.draverio.smartazan

data class LessonSlide(
    val pic: Pic, val title: String, val text: String,
    val arabic: String? = null, val translit: String? = null,
    val source: String? = null
)

/** The picture that Illustration draws for a slide. */
enum class Pic {
    INTENT, HANDS, MOUTH, FACE, ARMS, HEAD, FEET, DUA, BOOK, MOSQUE, TAKBIR, STAND, RUKU, SUJUD, SIT,
    CLOCK, EARTH, SHOWER, WATER
}
