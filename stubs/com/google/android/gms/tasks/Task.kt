/*
 * Stands in for Play services' Task (com.google.android.gms.tasks): a task that is already complete
 * when it is handed out, holding either its result or its failure. Listeners run at once, on the
 * thread that adds them.
 */
package com.google.android.gms.tasks

class Task<TResult> internal constructor(private val value: TResult?, val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = if (exception == null) value as TResult else throw RuntimeExecutionException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<TResult> { fun onComplete(task: Task<TResult>) }

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
