package com.draverio.deen360.wear

import java.time.LocalDate
import java.time.ZonedDateTime

// ───────── Next prayer: name, day and time ─────────
data class Next(val prayer: String, val day: LocalDate, val at: ZonedDateTime)
