/*
 * Stands in for androidx.activity.compose's rememberLauncherForActivityResult and
 * ManagedActivityResultLauncher: launch starts the contract's intent from the hosting ComponentActivity
 * and hands the parsed result to the latest onResult.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: State<ActivityResultContract<I, O>>,
    private val onResult: State<(O) -> Unit>,
) {
    fun launch(input: I) {
        val c = contract.value
        activity.startForResult(c.createIntent(activity, input)) { resultCode, data ->
            onResult.value(c.parseResult(resultCode, data))
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    // Only a ComponentActivity context works: any other context makes this cast throw, whereas the
    // library takes the registry from LocalActivityResultRegistryOwner.
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity) { ManagedActivityResultLauncher(activity, currentContract, currentOnResult) }
}
