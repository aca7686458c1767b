/*
 * Serves one scale connection on its own thread: each pass picks a message, writes it, and, when a
 * reply is expected or input is waiting, gathers lines into one block that MessageValidator checks
 * before the valid message processes itself against this handler. While mMachine is null it either
 * answers an HTTP health probe and then disconnects, or sends the info upload message. Once a
 * machine is set it sends messages from mMessageQueue, which other threads fill, and falls back to
 * a RepMessage or TimMessage after about 31 idle seconds. run registers the handler in
 * ConnectionsManager.mHandlers and disconnect removes it.
 */
package com.welrolia.yescloudbill.utils.posscale

import android.util.Log
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.utils.posscale.Constants.SOCKET_IDLY_BY_SYNC_TIME
import com.welrolia.yescloudbill.utils.posscale.Constants.SOCKET_SYNC_TIME
import com.welrolia.yescloudbill.utils.posscale.Constants.SOCKET_TIMEOUT
import com.welrolia.yescloudbill.utils.posscale.helpers.SubscriptionDbHelper
import com.welrolia.yescloudbill.utils.posscale.messages.HttpHealthMessage
import com.welrolia.yescloudbill.utils.posscale.messages.InfMessage
import com.welrolia.yescloudbill.utils.posscale.messages.Message
import com.welrolia.yescloudbill.utils.posscale.messages.MessageValidator
import com.welrolia.yescloudbill.utils.posscale.messages.RepMessage
import com.welrolia.yescloudbill.utils.posscale.messages.TimMessage
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import com.welrolia.yescloudbill.utils.posscale.models.Subscription
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Threaded class that handle the posscales actions with in a connection
 */
class ConnectionHandler(val socket: Socket, val mConnectionsManager: ConnectionsManager) : Thread() {
    private val bufferedReader: BufferedReader = BufferedReader(InputStreamReader(socket.getInputStream()))
    private val dos: DataOutputStream = DataOutputStream(socket.getOutputStream())
    /**
     * Stays null until a machine is set; it selects the message path and is the key
     * ConnectionsManager.getMachineHandler matches on.
     */
    var mMachine: Machine? = null
    var mSubscription: Subscription? = null
    /**
     * Set true after a health probe is answered; while true no replies are read and the next
     * no-machine pass disconnects.
     */
    var mInvalidMachine: Boolean = false
    var mWaitBeforeDisconnection: Boolean = false
    // The app enqueues and scans on its threads while this handler takes from the front.
    val mMessageQueue: MutableList<Message> = CopyOnWriteArrayList()

    /**
     * Also loads the subscription with id 0, which isMachineSalesSyncAvailable dereferences with
     * !!, so it must exist before sales sync is checked.
     */
    fun setMachine(machine: Machine) {
        mMachine = machine
        mSubscription = SubscriptionDbHelper.getById(0)
        PosScalesManager.machineConnected(machine)
    }

    override fun run() {
        mConnectionsManager.mHandlers.add(this)
        // A read that waits longer than SOCKET_TIMEOUT throws SocketTimeoutException, an
        // IOException, so it ends the loop and disconnects.
        socket.soTimeout = SOCKET_TIMEOUT.toInt()

        try {
            while (!Thread.interrupted()) {
                val messageToSend = getMessageToSend()
                if (messageToSend != null)
                    sendMessage(messageToSend)
                if (isReadyToReadResponse(messageToSend)) {
                    var line = ""

                    // Collects lines until an ASK message ending in two tabs or a line starting
                    // with "END". End of stream throws, which ends the loop and disconnects.
                    while (true) {
                        val str = bufferedReader.readLine() ?: throw IOException("End of stream")
                        line += str

                        // The ASK test runs on the whole gathered block, but the END test runs
                        // only on the line just read, so an END line ends the block wherever it
                        // appears.
                        if (line.trimStart().startsWith(Message.Type.ASK.name) && line.endsWith("\t\t") || str.startsWith("END")) {
                            break
                        }

                        // Line breaks are put back between lines, so the lines "A" and "END" reach
                        // the validator as "A\r\nEND".
                        line += "\r\n"
                    }

                    Log.i(TAG, "${mMachine ?: "New"} => $line")

                    val messageValidator = MessageValidator()
                    if (messageValidator.validate(line)) {
                        messageValidator.getValidMessage().processMessage(this)
                    } else {
                        val errorMessage = "Received invalid message from client [Message: $line] \n" +
                                "Validation errors: ${messageValidator.error} \n" +
                                "For this request message: ${messageToSend?.getRequestString()}"
                        Log.i(TAG, errorMessage)
                        // Messages in the common invalid list are logged only at info level; any
                        // others are also logged as errors.
                        if (!messageValidator.isInCommonInvalidMessage(line)) {
                            Log.e(TAG, errorMessage)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            //Ignore I/O exceptions and disconnect
        }

        disconnect()
    }

    private fun isReadyToReadResponse(message: Message?): Boolean {
        // With no message sent and nothing buffered this is false, so the pass returns to choosing
        // the next message.
        return !mInvalidMachine && (bufferedReader.ready() || message != null && message.waitForResponse)
    }

    private fun getMessageToSend(): Message? {
        return if (mMachine == null)
            getMessageToNoMachineRequest()
        else
            getMessageToMachineAfterWaitTime()
    }

    private fun getMessageToNoMachineRequest(): Message? {
        if (mInvalidMachine) {
            if (mWaitBeforeDisconnection)
                Thread.sleep(1000)
            // disconnect interrupts this thread, and since mInvalidMachine is true no read is
            // tried, so the loop's interrupted check ends the run.
            disconnect()
            return null
        } else if (isHealthCheckRequest()) {
            mInvalidMachine = true
            return HttpHealthMessage.getHealthCheckResponse()
        } else {
            return InfMessage.getInfoUploadMessage()
        }
    }

    private fun getMessageToMachineAfterWaitTime(): Message? {
        // Polls 31 times (0..30 inclusive), sleeping 1 s between checks: a queued message is taken
        // first, and pending input returns null so the caller reads it.
        for (i in 0..SOCKET_IDLY_BY_SYNC_TIME) {
            if (mMessageQueue.isNotEmpty()) {
                return mMessageQueue.removeAt(0)
            }

            if (bufferedReader.ready())
                return null

            ThreadUtils.safeSleep(SOCKET_SYNC_TIME)
        }

        return mMachine?.let { getDefaultMessageToSend(it) }
    }

    private fun getDefaultMessageToSend(it: Machine): Message {
        return when {
            isMachineSalesSyncAvailable() -> RepMessage.getUploadRepMessage(it)
            else -> TimMessage.getTimeDwlMessage(it)
        }
    }

    private fun sendMessage(messageToSend: Message) {
        val message = messageToSend.getRequestString()

        Log.i(TAG, "${mMachine ?: "New"} <= ${message.replace("\r\n", "<nl>").replace("\t", "<tb>")}")

        // writeUTF prefixes a two-byte length and uses modified UTF-8, while writeBytes keeps only
        // the low byte of each char.
        if (mMachine?.isSupportUnicode == true)
            dos.writeUTF(message)
        else
            dos.writeBytes(message)

        // Runs only after the write succeeds; a failed write throws before reaching it.
        messageToSend.processSentMessage()
    }

    /**
     * Any IOException while closing is printed and skips the later steps, including list removal
     * and the interrupt.
     */
    fun disconnect() {
        try {
            Log.i(TAG, "Disconnecting '${mMachine ?: "New"}'")
            mMachine?.let { PosScalesManager.markDisconnection(it) }
            bufferedReader.close()
            dos.close()
            socket.close()
            mConnectionsManager.mHandlers.remove(this)
            mMachine?.let { PosScalesManager.machineDisConnected(it) }
            interrupt()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * With a 6-hour interval at 14:00, syncableTime is 08:00: a last sync at 07:30 gives true,
     * 09:00 gives false, and no last sync gives true. An interval of -1 always gives true.
     */
    fun isMachineSalesSyncAvailable(): Boolean {
        if (mMachine == null || mMachine?.isSupportSales == false)
            return false

        val syncableTime = Calendar.getInstance()
        syncableTime.add(Calendar.HOUR_OF_DAY, mSubscription!!.salesSyncInterval * -1)

        mSubscription?.let { subscription ->
            mMachine?.let { machine ->
                val lastSaleSyncedAt = machine.lastSaleSyncedAt ?: return true

                return when {
                    subscription.salesSyncInterval == -1 -> true
                    lastSaleSyncedAt <= syncableTime.time -> true
                    else -> false
                }
            }
        }

        return false
    }

    /**
     * Consumes the first buffered line either way: "GET /health HTTP/1.1" splits so that part 1 is
     * "/health" and gives true, while any other line is dropped and the info upload is sent
     * instead.
     */
    private fun isHealthCheckRequest(): Boolean {
        if (!bufferedReader.ready())
            return false
        val string = bufferedReader.readLine()

        val parts = string.split(" ")

        if (parts.size >= 2 && parts[1] == "/health")
            return true

        return false
    }

    companion object {
        private val TAG = ConnectionHandler::class.simpleName!!
    }
}
