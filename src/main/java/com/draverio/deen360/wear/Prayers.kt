/*
 * Holds the five daily prayer names in order, their Arabic names, an hour-minute time pattern with
 * AM/PM, and the Friday renaming of Dhuhr.
 */
package com.draverio.deen360.wear

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

val PRAYERS = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")
/**
 * Includes Jumu'ah so a renamed Dhuhr still finds its Arabic name.
 */
val ARABIC = mapOf("Fajr" to "الفجر", "Dhuhr" to "الظهر", "Asr" to "العصر",
    "Maghrib" to "المغرب", "Isha" to "العشاء", "Jumu'ah" to "الجمعة")
val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

// On Fridays, Dhuhr is labelled Jumu'ah.
fun label(p: String, d: LocalDate): String = if (p == "Dhuhr" && d.dayOfWeek == DayOfWeek.FRIDAY) "Jumu'ah" else p

fun fmt12(t: ZonedDateTime?): String = t?.format(TIME) ?: "—"

fun fmtGregorian(d: LocalDate, pattern: String): String = d.format(DateTimeFormatter.ofPattern(pattern))
