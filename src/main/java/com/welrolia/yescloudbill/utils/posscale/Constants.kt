package com.welrolia.yescloudbill.utils.posscale

internal object Constants {
    const val DEFAULT_TIME_ZONE = "Asia/Kolkata"
    const val MACHINE_CONTENT_REFRESH_TIME = 1000L * 5
    const val MACHINE_STATUS_REFRESH_TIME = 1000L * 60


    /**
     * Divided by SOCKET_SYNC_TIME: 30000 / 1000 gives 30 polling steps.
     */
    private const val SOCKET_IDLE_TIME            = 1000L * 30 //Maximum time to wait for data to arrive from the posscale
    /**
     * Used as the socket read timeout, 10 s.
     */
    const val SOCKET_TIMEOUT              = 1000L *  10 //Maximum time for posscale to check for close of connection
    const val SOCKET_SYNC_TIME            = 1000L           //Time to wait while the server check if there is any data to be sent to POSScale
    const val SOCKET_IDLY_BY_SYNC_TIME    = SOCKET_IDLE_TIME / SOCKET_SYNC_TIME
}
