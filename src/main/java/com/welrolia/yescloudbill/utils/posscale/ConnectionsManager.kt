package com.welrolia.yescloudbill.utils.posscale

import com.welrolia.yescloudbill.utils.posscale.models.Machine
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionsManager(val mServerIp: String, val mServerPort: Int) {
    // Handlers add and remove themselves on their own threads while others iterate the list.
    val mHandlers: MutableList<ConnectionHandler> = CopyOnWriteArrayList()

    /**
     * Linear scan using Machine equality; returns the first match, or null when the machine has no
     * handler.
     */
    fun getMachineHandler(key: Machine): ConnectionHandler? {
        for (handler in mHandlers) {
            if (handler.mMachine == key)
                return handler
        }

        return null
    }
}
