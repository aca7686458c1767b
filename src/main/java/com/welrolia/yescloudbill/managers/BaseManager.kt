/*
 * Base for singleton managers that tell registered listeners when their data changes, passing an
 * int type so that kinds of change can be told apart. A listener is added once and, by default,
 * gets an immediate CHANGE_TYPE_NEW_LISTENER call. Listeners are then called synchronously on
 * whichever thread notifies.
 */
package com.welrolia.yescloudbill.managers

import java.util.concurrent.CopyOnWriteArrayList

open class BaseManager {

    interface Listener {
        fun dataChanged(sender: BaseManager, type: Int)
    }

    // Notified from API and worker threads while screens add and remove themselves on the main thread.
    protected val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Duplicates are found by equals, so adding the same listener again does nothing and sends no
     * second initial call.
     */
    fun addListener(listener: Listener, initNotify: Boolean = true) {
        val sameListeners = listeners.filter { l -> l == listener }
        if (sameListeners.isNotEmpty()) return
        listeners.add(listener)
        if (initNotify) {
            listener.dataChanged(this, CHANGE_TYPE_NEW_LISTENER)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.filter { l -> l == listener }
            .forEach { l -> listeners.remove(l) }
    }

    fun notifyAllListeners() {
        notifyAllListeners(CHANGE_TYPE_DEFAULT)
    }

    fun notifyAllListeners(type: Int) {
        // Runnable.run() still runs each listener on the current thread, one after another. The
        // iteration walks a snapshot, so a listener removed during the loop may still get this
        // call.
        listeners.forEach { l -> Runnable { l.dataChanged(this, type) }.run() }
    }

    companion object {
        /**
         * -1 marks an ordinary change; subclasses define positive types, such as 1 for a stable
         * weight.
         */
        const val CHANGE_TYPE_DEFAULT = -1
        const val CHANGE_TYPE_NEW_LISTENER = 0
    }

}
