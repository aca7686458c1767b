package com.welrolia.yescloudbill.managers.print.type

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.utils.posscale.ThreadUtils
import org.jetbrains.anko.doAsync
import java.io.DataOutputStream
import java.net.ConnectException
import java.net.Socket
import java.util.Date

object PortPrinterManager : BaseManager() {

    private const val RETRY_DELAY_MS = 1000L

    /**
     * Shared between callers of print and the worker thread. The worker takes from the end, so the
     * newest entry prints first.
     */
    private val mQueue = mutableListOf<PrintQueueEntry>()

    var mLastPrintEventAt: Date? = null

    var mPrintThreadId: Long? = null

    fun getPrintQueues(): List<PrintQueueEntry> {
        return mQueue
    }

    /**
     * Runs printFromQueue on a background thread and records its id, which isPrintRunning and
     * stopPrintWorker use to find it. A worker that finds another one running leaves the queue to it,
     * so two jobs arriving before the first worker records its id don't start two workers.
     */
    fun startPrintWorker() {
        doAsync {
            synchronized(mQueue) {
                if (isPrintRunning()) return@doAsync
                mPrintThreadId = Thread.currentThread().id
            }
            mLastPrintEventAt = Date()
            printFromQueue()
        }
    }

    /**
     * Reports false when no worker id is recorded or that thread has ended. Otherwise it
     * interrupts the worker and blocks until it finishes before reporting true.
     */
    fun stopPrintWorker(onComplete: (Boolean) -> Unit) {
        val printThreadId = mPrintThreadId
        if (printThreadId == null) {
            onComplete(false)
            return
        }
        val printThread = getThread(printThreadId)
        if (printThread == null) {
            onComplete(false)
            return
        }
        printThread.interrupt()
        synchronized(mQueue) {
            while (mPrintThreadId == printThreadId) (mQueue as java.lang.Object).wait()
        }
        onComplete(true)
    }

    fun isPrintRunning(): Boolean {
        return mPrintThreadId?.let { isThreadRunning(it) } ?: false
    }

    private fun isThreadRunning(id: Long): Boolean {
        val thread = getThread(id) ?: return false
        return thread.isAlive
    }

    private fun getThread(id: Long): Thread? {
        // Searches only live threads, so a finished worker gives null.
        return Thread.getAllStackTraces().keys.firstOrNull { it.id == id }
    }

    /**
     * Prints one entry, then recurses until the queue is empty. On empty it clears the thread id
     * and timestamp so isPrintRunning turns false.
     */
    private tailrec fun printFromQueue() {
        // Taking the last entry and clearing the worker id happen under the queue's lock, so an entry
        // added meanwhile either is taken here or finds no worker and starts one.
        val row = synchronized(mQueue) {
            mQueue.removeLastOrNull().also {
                if (it == null) {
                    mPrintThreadId = null
                    mLastPrintEventAt = null
                    (mQueue as java.lang.Object).notifyAll()
                }
            }
        }
        if (row == null) {
            return
        }
        notifyAllListeners()
        try {
            val segmentSleepTime = PrintFormatManager.getSegmentSleepTime()
            row.contents.forEach {
                rawPrint(it, row.ip)
                mLastPrintEventAt = Date()
                if (segmentSleepTime > 0L) {
                    ThreadUtils.safeSleep(segmentSleepTime)
                }
            }
            if (ConfigManager.printerCutDelay > 0L) {
                ThreadUtils.safeSleep(ConfigManager.printerCutDelay)
            }
            rawPrint(Const.Print.PRINT_CUT_CHARS, row.ip)
            // Stops once interrupted or replaced as the worker, leaving the rest of the queue
            // unprinted.
            if (isThreadInterrupted()) {
                synchronized(mQueue) {
                    if (mPrintThreadId == Thread.currentThread().id) {
                        mPrintThreadId = null
                        mLastPrintEventAt = null
                    }
                    (mQueue as java.lang.Object).notifyAll()
                }
                Thread.interrupted()
                return
            }
        } catch (e: ConnectException) {
            e.printStackTrace()
            // since printer is not available right now
            // add back to queue, behind the other waiting jobs, and retry after a pause; a stop
            // that comes during the pause is kept for the check on the next entry
            synchronized(mQueue) { mQueue.add(0, row) }
            try { Thread.sleep(RETRY_DELAY_MS) } catch (ie: InterruptedException) { Thread.currentThread().interrupt() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        printFromQueue()
    }

    private fun isThreadInterrupted(): Boolean {
        val currentThread = Thread.currentThread()
        if (currentThread.isInterrupted) {
            return true
        }
        val currentRunningThreadId = currentThread.id
        // Also counts as interrupted when another thread is now the recorded worker or the id was
        // cleared.
        return currentRunningThreadId != mPrintThreadId
    }

    private fun rawPrint(content: ByteArray, ip: String) {
        if (isThreadInterrupted()) { return }
        // print using raw request to printer
        Socket(ip, 9100).use { socket ->
            // The 2 s timeout covers reads only. Each call opens a fresh connection to the raw
            // printing port 9100.
            socket.soTimeout = 2000
            val outputStream = DataOutputStream(socket.getOutputStream())
            // Every segment, including the cut command, is sent with the clear-cache prefix.
            outputStream.write(Const.Print.CLEAR_CACHE + content)
            outputStream.close()
        }
    }

    fun print(content: ByteArray, ip: String) {
        print(listOf(content), ip)
    }

    fun print(contents: List<ByteArray>, ip: String) {
        synchronized(mQueue) { mQueue.add(PrintQueueEntry(contents, ip)) }
        notifyAllListeners()
        // Only one worker runs at a time; a running worker takes this entry from the shared queue.
        if (isPrintRunning()) { return }
        startPrintWorker()
    }

    data class PrintQueueEntry(val contents: List<ByteArray>, val ip: String)

}
