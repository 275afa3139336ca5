/*
 * Updates Quiet fences, then re-evaluates Quiet state, swallowing every failure.
 */
package com.draverio.smartazan

import android.content.Context

/** Best-effort refresh of Quiet geofences + state; failures are swallowed. */
internal suspend fun quietRefresh(app: Context?, force: Boolean) {
    // A null app throws here and is swallowed, so nothing runs.
    runCatching { Quiet.updateFences(app!!, null, force) }
    // Wrapped on its own, so evaluation still runs after a failed fence update.
    runCatching { Quiet.evaluate(app!!) }
}
