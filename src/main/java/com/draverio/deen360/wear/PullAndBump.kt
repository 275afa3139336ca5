/*
 * Awaits State.pull, then increments version so composables reading it refresh once the pull
 * completes.
 */
package com.draverio.deen360.wear

import android.content.Context
import androidx.compose.runtime.MutableIntState

private suspend fun pullAndBump(
    context: Context,
    version: MutableIntState
) {
    State.pull(context)
    version.intValue = version.intValue + 1
}
