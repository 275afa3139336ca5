/*
 * Stands in for Compose UI's AndroidView (androidx.compose.ui.viewinterop): makes the view once from the
 * composition's context. Desktop Compose cannot draw an Android View, so it only takes the space the
 * modifier gives it.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    remember(context) { factory(context) }
    Box(modifier)
}
