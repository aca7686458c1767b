// Stand-in for Anko Commons (org.jetbrains.anko), which the registry does not serve: only the two
// members the app calls, Context.runOnUiThread and doAsync, with the library's behaviour.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/** Runs f at once on the main thread, otherwise posts it to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Like Anko's background executor, a shared pool: the thread that ran a task stays alive after it. */
private val executor = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors()) { task ->
    Thread(task, "anko-doAsync").apply { isDaemon = true }
}

/** Runs task on a pool thread; like Anko's default handler, a throwable is only logged. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    val future = FutureTask<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
    executor.execute(future)
    return future
}
