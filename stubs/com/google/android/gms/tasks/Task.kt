/*
 * Stands in for Play services' Task (com.google.android.gms.tasks): a task that is already complete
 * when it is handed out, holding either its result or its failure. Listeners run at once, on the
 * thread that adds them.
 */
package com.google.android.gms.tasks

class Task<TResult> internal constructor(private val value: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = if (exception == null) value as TResult else throw RuntimeExecutionException(exception)

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        if (exception == null) listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnSuccessListener<TResult> { fun onSuccess(result: TResult) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

fun interface OnCompleteListener<TResult> { fun onComplete(task: Task<TResult>) }

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
