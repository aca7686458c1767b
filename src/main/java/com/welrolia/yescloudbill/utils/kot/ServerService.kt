/*
 * Android service hosting the KOT HTTP server on port 8000 of all network interfaces and reporting
 * its running state to listeners. startService sends a start-action intent, as a foreground
 * service from Android O on. onStartCommand then posts a persistent notification and calls
 * startForeground before dispatching the action to startServer or stopServer. Bound clients get
 * the instance through MyBinder and register Listeners, which are called whenever the server
 * starts or stops.
 */
package com.welrolia.yescloudbill.utils.kot

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.NotificationHelper
import com.welrolia.yescloudbill.views.activities.BaseActivity
import com.welrolia.yescloudbill.views.activities.ManageActivity

class ServerService: Service() {
    /**
     * Built with the service instance, but nothing listens until startServer calls start.
     */
    private val httpServer = HttpServer(this, HOST, PORT)
    private val binder = MyBinder()
    private val mListeners = mutableListOf<Listener>()

    companion object {
        private const val ACTION_START_SERVER = "com.welrolia.sanoftpos.legacy.startServer"
        private const val ACTION_STOP_SERVER = "com.welrolia.sanoftpos.legacy.stopServer"
        private const val HOST = "0.0.0.0"
        private const val PORT = 8000
        private const val KOT_SERVER_NOTIFICATION_ID = 1

        fun startService(activity: BaseActivity) {
            val intent = Intent(activity, ServerService::class.java)
            intent.action = ACTION_START_SERVER

            // Before Android O a plain started service is used and no foreground notification is
            // posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startServiceWithPermissionCheck(activity, intent)
            } else {
                activity.startService(intent)
            }
        }

        private fun isPermittedToStartForegroundService(activity: BaseActivity): Boolean {
            return (ContextCompat.checkSelfPermission(activity, getForegroundServicePermission()) == PackageManager.PERMISSION_GRANTED)
        }

        private fun getForegroundServicePermission(): String {
            // From Android 14 the special-use foreground service permission is checked instead of
            // the generic one.
            return if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE
            } else {
                Manifest.permission.FOREGROUND_SERVICE
            }
        }

        fun startServiceWithPermissionCheck(activity: BaseActivity, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android P and later a missing permission triggers a runtime request, and this
                // call returns without starting the service.
                if (!isPermittedToStartForegroundService(activity)) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(getForegroundServicePermission()),
                        Const.REQUEST_CODE.FOREGROUND_SERVICE_PERMISSION
                    )

                    return
                }
            }

            activity.startForegroundService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.d("ServerService", "onBind")
        return binder
    }

    inner class MyBinder: Binder() {
        fun getService(): ServerService = this@ServerService
    }


    private fun onHandleIntent(intent: Intent?) {
        // Intents with no action or an unknown action are ignored.
        when (intent?.action) {
            ACTION_START_SERVER -> startServer()
            ACTION_STOP_SERVER -> stopServer()
        }
    }

    private fun onStartCommandOldVersion(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("ServerService", "onStartCommandOldVersion")

        onHandleIntent(intent)

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return onStartCommandOldVersion(intent, flags, startId)
        }

        val notificationIntent = Intent(this, ManageActivity::class.java)
        notificationIntent.putExtra("PAGE_ID", R.id.kot)

        val notification = NotificationHelper.getNotification(
            this, notificationIntent, "welrolia-kot", "Welrolia KOT Server", "Welrolia KOT server is running")
        // Called before the action is handled, even for a stop action, so a foreground start
        // always posts its notification first.
        startForeground(KOT_SERVER_NOTIFICATION_ID, notification)

        onHandleIntent(intent)

        return super.onStartCommand(intent, flags, startId)
    }

    // Server utility

    fun isServerRunning(): Boolean {
        return httpServer.isAlive
    }

    fun startServer() {
        // A repeated start intent leaves the running server untouched and notifies nobody.
        if (httpServer.isAlive) {
            Log.d("ServerService", "Server running...")
            return
        }

        Log.d("ServerService", "Starting server...")
        httpServer.start()

        notifyAllListeners()
    }

    fun stopServer() {
        Log.d("ServerService", "Stopping server...")
        httpServer.stop()

        stopSelf()

        notifyAllListeners()
    }

    interface Listener {
        fun serverStatusChanged()
    }

    fun addListener(listener: Listener) {
        if (mListeners.contains(listener)) return
        mListeners.add(listener)
        // Called once right away so a new listener learns the current status; adding the same
        // listener again does nothing.
        listener.serverStatusChanged()
    }

    fun removeListener(listener: Listener) {
        mListeners.removeAll { it == listener }
    }

    fun notifyAllListeners() {
        for (listener in mListeners) {
            // Runnable.run executes directly, so each callback runs synchronously on the thread
            // that changed the server state.
            Runnable {
                listener.serverStatusChanged()
            }.run()
        }
    }
}
