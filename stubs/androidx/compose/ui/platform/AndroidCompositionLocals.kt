/*
 * Stands in for Compose UI's Android composition locals (androidx.compose.ui.platform): the Context and
 * the View that host the composition. ComponentActivity's setContent provides both.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
