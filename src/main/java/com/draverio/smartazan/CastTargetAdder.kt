/*
 * Looks up a cast device by the typed IP and adds it to the settings' target list without saving.
 */
package com.draverio.smartazan

import androidx.compose.runtime.MutableState

suspend fun addCastTarget(
    ip: MutableState<String>,
    state: MutableState<AppSettings>,
    message: MutableState<String>
) {
    val t = CastDiscovery.byIp(ip.value)
    val s = state.value
    // Targets with the same key are kept only once
    val list = (s.castTargets + t).distinctBy { it.key }
    state.value = s.copy(castTargets = list)
    message.value = "Added ${t.name}. Tap Save."
}
