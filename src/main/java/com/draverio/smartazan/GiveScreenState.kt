/*
 * Holds a single observable flag that the prompt's monthly link sets before the Give screen opens.
 */
package com.draverio.smartazan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Set by the prompt's "Give monthly" link before opening the Give screen.
object GiveScreenState {
    val monthly: MutableState<Boolean> = mutableStateOf(false)
}
