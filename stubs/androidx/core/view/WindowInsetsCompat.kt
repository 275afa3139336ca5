/*
 * Stands in for androidx.core's WindowInsetsCompat: hands on to the platform's WindowInsets and its
 * inset types.
 */
package androidx.core.view

import android.graphics.Insets
import android.view.WindowInsets

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    object Type {
        @JvmStatic
        fun navigationBars() = WindowInsets.Type.navigationBars()
    }
}
