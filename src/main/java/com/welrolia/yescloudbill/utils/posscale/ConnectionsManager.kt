package com.welrolia.yescloudbill.utils.posscale

import com.welrolia.yescloudbill.utils.posscale.models.Machine

class ConnectionsManager(val mServerIp: String, val mServerPort: Int) {
    val mHandlers = mutableListOf<ConnectionHandler>()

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
