/*
 * Toggles entry p for the given date through State. It then clears the pending asking prompt and
 * increments version, so composables reading version recompose.
 */
package com.draverio.deen360.wear

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

private suspend fun toggleAndBump(
    context: Context,
    date: LocalDate,
    p: String,
    asking: MutableState<Pair<LocalDate, String>?>,
    version: MutableIntState
) {
    State.toggle(context, date, p)
    asking.value = null
    // The increment happens only after the suspended toggle returns, so readers refresh against
    // the updated data.
    version.intValue = version.intValue + 1
}
