/*
 * Stands in for androidx.activity.compose's setContent: keeps the content in the activity, inside the
 * composition locals an Android window gives it (the activity as context and lifecycle owner, its
 * decor view as the view).
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalView provides activity.window.decorView,
            content = content,
        )
    }
}
