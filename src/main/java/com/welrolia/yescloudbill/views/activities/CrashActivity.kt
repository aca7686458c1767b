/*
 * Displays a stack trace passed in the STACK_TRACE extra, lets the user share it, and restarts the
 * app on Continue. onCreate reads the extra before setupViews and setListeners, since both use
 * mStackTrace.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.utils.ShareUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import com.welrolia.yescloudbill.views.custom.WelroliaSecondaryButton
import kotlin.system.exitProcess

class CrashActivity : AppCompatActivity() {

    /**
     * Stays empty when the extra is absent, so the error text and any shared report are then
     * blank.
     */
    private var mStackTrace = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crash)
        setSupportActionBar(findViewById(R.id.toolbar))

        mStackTrace = intent.getStringExtra(STACK_TRACE) ?: ""

        setupViews()
        setListeners()
    }

    private fun setupViews() {
        findViewById<AppCompatTextView>(R.id.tvErrorDetails).text =
            mStackTrace
    }

    private fun setListeners() {
        findViewById<WelroliaSecondaryButton>(R.id.btShare).setOnClickListener {
            ShareUtils.share(this, mStackTrace, null, Const.NotificationIds.ERROR_REPORT_PREFIX)
        }
        findViewById<WelroliaPrimaryButton>(R.id.btContinue).setOnClickListener {
            restartApplication()
        }
    }

    private fun restartApplication() {
        // Utils.restartApplication is called before the process is killed, because no code runs
        // after killProcess succeeds; exitProcess then ends the process if it is still running.
        Utils.restartApplication(this)
        android.os.Process.killProcess(android.os.Process.myPid());
        exitProcess(0);
    }

    companion object {
        const val STACK_TRACE = "STACK_TRACE"
    }

}
