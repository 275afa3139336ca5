/*
 * Fixes the order of the five prayer keys and gives their Friday-aware display names.
 */
package com.draverio.smartazan

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * nextPrayer looks up each key here in both the settings and the times.
 */
val PRAYERS = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

// On Fridays the Dhuhr slot becomes Jumu'ah — same prayer time
fun prayerLabel(p: String, day: LocalDate = LocalDate.now()): String =
    if (p == "Dhuhr" && day.dayOfWeek == DayOfWeek.FRIDAY) "Jumu'ah" else p

fun prayerArabic(p: String, day: LocalDate = LocalDate.now()): String? =
    if (p == "Dhuhr" && day.dayOfWeek == DayOfWeek.FRIDAY) "الجمعة" else ARABIC[p]
