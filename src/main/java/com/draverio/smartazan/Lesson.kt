/*
 * One lesson: titles, summary, length in minutes, audio flag, ordered slides.
 */
package com.draverio.smartazan

data class Lesson(val id: String, val title: String, val arabic: String, val summary: String, val minutes: Int, val hasAudio: Boolean, val slides: List<LessonSlide>)
