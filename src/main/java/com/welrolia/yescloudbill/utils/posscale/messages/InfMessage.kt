/*
 * Handles an information upload from a scale. The mac id is taken from the INM parameter, the
 * machine is looked up with its last-connected details updated, and this handler takes that
 * machine over, disconnecting any earlier handler for it. The handler's subscription and machine
 * limit are then checked, with a disconnect on failure. Otherwise time, item, format and, when
 * available, report messages are queued on the handler. getInfoUploadMessage builds an outgoing
 * UPL request with no params that waits for a reply.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import android.util.Log
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.utils.posscale.ConnectionHandler

class InfMessage : Message {
    constructor(type: Type, category: Category, received: Boolean, requestParams: MutableList<String>, waitForResponse: Boolean) :
            super(type, category, received, requestParams, waitForResponse)
    constructor(type: Type, received: Boolean, waitForResponse: Boolean) :
            this(type, Category.INF, received, ArrayList(), waitForResponse)

    companion object {
        private val TAG = InfMessage::class.simpleName!!
        fun getInfoUploadMessage(): Message {
            return InfMessage(Type.UPL, false, true)
        }
    }

    /**
     * Runs after the super constructor has set requestParams, so the params are already present.
     * For params ["INM\tAB12"] this is "AB12", and without an INM row it is empty.
     */
    private val macId = this.extractMacId()

    override fun processMessage(handler: ConnectionHandler) {
        val serverIp = handler.mConnectionsManager.mServerIp
        val serverPort = handler.mConnectionsManager.mServerPort
        val clientPort = handler.socket.port

        val machine = PosScalesManager.getMachineAndUpdateLastConnected(macId, serverIp, clientPort, serverPort)
        if (machine != null) {
            // Already existing connection, if any, will always be replaced with this new connection
            val existingHandler = handler.mConnectionsManager.getMachineHandler(machine)
            if (existingHandler != null) {
                Log.i(TAG, "Disconnecting already existing connection to ${existingHandler.mMachine}.")
                existingHandler.disconnect()
            }

            handler.mInvalidMachine = false
            handler.mWaitBeforeDisconnection = false
            handler.setMachine(machine)
        } else {
            // An unknown machine gets both flags set and no disconnect here, so the handler's
            // later logic decides its fate from these flags.
            handler.mInvalidMachine = true
            handler.mWaitBeforeDisconnection = true
            Log.i(TAG, "Invalid machine connected, mac id: $macId, machine: $machine")
            return
        }

        val subscription = handler.mSubscription
        if (subscription == null) {
            Log.i(TAG, "Disconnecting $machine as subscription not found.")
            handler.disconnect()
            return
        }

        // A limit of -1 skips the check. Otherwise the machine must appear in the list getMachines
        // returns for that limit, or this connection is dropped.
        if (subscription.maxMachines != -1) {
            val subscriptionMachines = PosScalesManager.getMachines(subscription.maxMachines)
            if (!subscriptionMachines.contains(machine)) {
                Log.i(TAG, "Disconnecting $machine as exceeds max machines limit of the shop(${subscription.maxMachines}).")
                handler.disconnect()
                return
            }
        }

        Log.i(TAG, "$machine connected.")
        // Messages are added in this order: time, all items, all formats, then an optional report
        // upload that is only added when sales sync is available and a RepMessage is produced.
        handler.mMessageQueue.add(TimMessage.getTimeDwlMessage(machine))
        handler.mMessageQueue.add(PluMessage.getDwlAllItemsMessage(machine, handler))
        handler.mMessageQueue.add(TmtMessage.getDwlAllFormatMessage())
        if (handler.isMachineSalesSyncAvailable()) {
            val repMessage = RepMessage.getUploadRepMessage(handler)
            if (repMessage != null) {
                handler.mMessageQueue.add(repMessage)
            }
        }
    }

    override fun processSentMessage() {
        // No action required
    }

    /**
     * Each param is a tab-separated row whose first field is its key. The first row keyed INM
     * supplies the id.
     */
    private fun extractMacId(): String {
        for (param in this.requestParams) {
            val parts = param.split("\t")
            if (parts[0] == "INM") {
                return parts[1]
            }
        }

        return ""
    }
}
