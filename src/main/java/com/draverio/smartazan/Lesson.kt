/*
 * One lesson: titles, summary, length in minutes, free flag, ordered slides.
 */
package com.draverio.smartazan

data class Lesson(val id: String, val title: String, val arabic: String, val summary: String, val minutes: Int, val free: Boolean, val slides: List<LessonSlide>)
