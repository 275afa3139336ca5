/*
 * Stands in for the Android-only decorFitsSystemWindows of Compose UI's DialogProperties
 * (androidx.compose.ui.window): a dialog that does not fit the system windows draws under the system
 * bars, which on desktop Compose is a dialog that leaves out the platform insets.
 */
package androidx.compose.ui.window

fun DialogProperties(usePlatformDefaultWidth: Boolean, decorFitsSystemWindows: Boolean) =
    DialogProperties(usePlatformDefaultWidth = usePlatformDefaultWidth, usePlatformInsets = decorFitsSystemWindows)
