// Local stand-in for Task of Google Play services tasks, which is not served on the registry: a
// task is already complete when it is made, and listeners are called at once.
package com.google.android.gms.tasks

class Task<TResult>(val isSuccessful: Boolean, val result: TResult?) {

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        // Runs at once on the caller's thread, unlike Play services, which schedules the listener
        // on the main thread.
        listener.onComplete(this)
        return this
    }
}
