/*
 * Follows the same flow as toggleAndBump, except that State.toggle receives an extra true
 * argument. After the toggle, asking is cleared and version incremented so readers recompose.
 */
package com.draverio.deen360.wear

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

private suspend fun toggleAsQadaAndBump(
    context: Context,
    date: LocalDate,
    p: String,
    asking: MutableState<Pair<LocalDate, String>?>,
    version: MutableIntState
) {
    State.toggle(context, date, p, true)
    asking.value = null
    version.intValue = version.intValue + 1
}
