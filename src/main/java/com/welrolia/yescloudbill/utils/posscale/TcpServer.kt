/*
 * Runs a listening socket on its own thread and hands each accepted client socket to a new
 * ConnectionHandler thread that shares the ConnectionsManager. The port comes from the manager,
 * and the IP is only logged. The loop ends on interrupt, or when close() shuts the socket and
 * accept() throws. Either way, PosScalesManager is told the server stopped.
 */
package com.welrolia.yescloudbill.utils.posscale

import android.util.Log
import com.welrolia.yescloudbill.managers.PosScalesManager
import java.net.ServerSocket
import java.net.Socket

class TcpServer(private val connManager: ConnectionsManager) : Thread() {
    companion object {
        /**
         * This is held in the companion, so every TcpServer instance shares it, and close() closes
         * the socket most recently opened by run().
         */
        private var mServerSocket: ServerSocket? = null
        private val TAG = TcpServer::class.simpleName!!
    }

    override fun run() {
        val serverPort = connManager.mServerPort
        val serverIp = connManager.mServerIp

        try {
            Log.i(TAG, "Starting TCP server in IP $serverIp and port $serverPort ....")

            mServerSocket = ServerSocket(serverPort)

            while (!Thread.interrupted() && mServerSocket?.isClosed == false) {
                var tempClientSocket: Socket? = null
                try {
                    tempClientSocket = mServerSocket?.accept()
                    Log.i(TAG, "A new client is connected : ${tempClientSocket!!}")
                    ConnectionHandler(tempClientSocket, connManager).start()

                } catch (ex: Exception) {
                    tempClientSocket?.close()
                    ex.printStackTrace()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        PosScalesManager.onScaleServerStopped()
    }

    fun close() {
        mServerSocket?.close()
    }
}
