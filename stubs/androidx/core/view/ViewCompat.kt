/*
 * Stands in for androidx.core's ViewCompat: the root window insets of a view, from the platform View.
 */
package androidx.core.view

import android.view.View

object ViewCompat {
    @JvmStatic
    fun getRootWindowInsets(view: View): WindowInsetsCompat? = view.rootWindowInsets?.let(::WindowInsetsCompat)
}
