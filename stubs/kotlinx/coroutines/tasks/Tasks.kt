/*
 * Stands in for kotlinx-coroutines-play-services (kotlinx.coroutines.tasks): awaits a Play services
 * Task. The Task stand-in is always complete, so this returns its result or throws its failure.
 */
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

suspend fun <T> Task<T>.await(): T {
    exception?.let { throw it }
    return result
}
