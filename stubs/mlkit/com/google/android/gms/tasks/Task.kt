// Stands in for Google Play services' Task (com.google.android.gms.tasks), the result ML Kit's
// TextRecognizer.process returns; only the members the program calls. The tesseract-backed
// recognizer in stubs/mlkit completes it from its worker thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** A result computed elsewhere; as with the real Task, listeners run on the main thread. */
class Task<TResult> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var outcome: Result<TResult>? = null
    private val listeners = mutableListOf<(Result<TResult>) -> Unit>()

    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> =
        listen { result -> result.onSuccess(listener::onSuccess) }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        listen { result -> result.onFailure { listener.onFailure(it as? Exception ?: RuntimeException(it)) } }

    // Listeners are added on the main thread; one added after completion runs on the next turn.
    private fun listen(listener: (Result<TResult>) -> Unit): Task<TResult> {
        val done = outcome
        if (done != null) main.post { listener(done) } else listeners += listener
        return this
    }

    /** Called from the worker thread: the outcome reaches the listeners on the main thread. */
    internal fun complete(result: Result<TResult>) {
        main.post {
            outcome = result
            listeners.forEach { it(result) }
            listeners.clear()
        }
    }
}
