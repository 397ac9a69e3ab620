// Local stand-in for OnCompleteListener of Google Play services tasks, which is not served on the
// registry.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
