/*
 * Stands in for Compose UI's Android DialogWindowProvider (androidx.compose.ui.window): the parent of a
 * Compose dialog's view on Android, giving the dialog's window. The desktop Dialog has no Android
 * window, so no view's parent is one here.
 */
package androidx.compose.ui.window

import android.view.Window

interface DialogWindowProvider {
    val window: Window
}
