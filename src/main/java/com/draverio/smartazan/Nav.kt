/*
 * Global Compose state letting any screen request a tab switch and a page to open.
 */
package com.draverio.smartazan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object Nav {
    /** Page requested to open next; null when none is requested. */
    val openPage = mutableStateOf<Int?>(null)

    /** Request to switch to the More tab. */
    val moreTab = mutableStateOf(false)

    /** Switch to the More tab and request page 4. */
    fun moreFeatures() {
        moreTab.value = true
        // Set right after moreTab, so both requests are pending together.
        openPage.value = 4
    }
}
