/*
 * Stands in for Play services' Tasks (com.google.android.gms.tasks): makes the completed tasks that
 * the other Play services stand-ins hand out.
 */
package com.google.android.gms.tasks

object Tasks {
    @JvmStatic
    fun <TResult> forResult(result: TResult): Task<TResult> = Task(result, null)

    @JvmStatic
    fun <TResult> forException(e: Exception): Task<TResult> = Task(null, e)
}
