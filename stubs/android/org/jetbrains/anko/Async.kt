// Stand-in for Anko commons' async helpers (org.jetbrains.anko: doAsync, uiThread, AnkoAsyncContext),
// which no reachable registry serves. Only what the app calls: doAsync { } / doAsync(task = X) runs the
// task on a background thread and returns a Future<Unit>; uiThread { } runs a block on the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/** What a doAsync task runs in: a weak reference to the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Where doAsync tasks run: a pool of daemon threads. Tests may set a same-thread executor. */
object AnkoExecutor {
    @Volatile
    var executor: Executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [task] off the calling thread. A throwable from the task goes to [exceptionHandler] when given;
 * otherwise it is logged and kept in the returned Future (get() then throws ExecutionException).
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    val future = FutureTask<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler == null) {
                Log.e("doAsync", "task failed", t)
                throw t
            }
            exceptionHandler(t)
        }
    }
    AnkoExecutor.executor.execute(future)
    return future
}

/**
 * Posts [f] to the main looper, to run there with the referenced object (always posted, so a task run
 * on a same-thread executor still returns its Future before the block runs). Returns false, and posts
 * nothing, once the object has been garbage-collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    mainHandler.post { f(ref) }
    return true
}
