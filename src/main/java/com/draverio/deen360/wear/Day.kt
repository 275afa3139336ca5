package com.draverio.deen360.wear

import java.time.LocalDate
import java.time.ZonedDateTime

// One day of the phone's snapshot; prayed and qada are bitmasks over PRAYERS.
data class Day(
    val date: LocalDate,
    val hijri: String,
    val times: Map<String, ZonedDateTime>,
    val prayed: Int,
    val qada: Int,
    val ramadan: Boolean,
) {
    val gDate: LocalDate get() = date
    val pickedDate: LocalDate get() = date

    // Logged either way, on time or made up.
    fun done(p: String): Boolean = (prayed or qada) and (1 shl PRAYERS.indexOf(p)) != 0
}
