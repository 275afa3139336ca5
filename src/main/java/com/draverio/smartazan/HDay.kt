package com.draverio.smartazan

import java.time.LocalDate

/** A Gregorian day with its Hijri date and any Islamic holiday. */
internal data class HDay(
    val date: LocalDate,
    val hDay: Int,
    val hMonth: String,
    val hMonthAr: String,
    val hYear: Int,
    val holidays: List<String>,
)
