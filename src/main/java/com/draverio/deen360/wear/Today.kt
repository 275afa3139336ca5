package com.draverio.deen360.wear

import java.time.LocalDate

// Today's date in the system time zone.
private fun today(): LocalDate = LocalDate.now()
