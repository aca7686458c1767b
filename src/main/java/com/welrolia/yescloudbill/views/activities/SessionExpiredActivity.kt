/*
 * Shown when the session has expired, offering a jump to the reports screen or a continue action
 * that logs out and restarts the app. Before restarting, it looks for orders whose server sync is
 * still pending or has failed. If any exist it asks for confirmation first; otherwise it restarts
 * straight away.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton

class SessionExpiredActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session_expired)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setListeners()
    }

    private fun setListeners() {

        findViewById<WelroliaPrimaryButton>(R.id.btSalesReport).setOnClickListener {
            openReportsPage()
        }

        findViewById<WelroliaPrimaryButton>(R.id.btContinue).setOnClickListener {
            continueButtonPressed()
        }
    }

    /**
     * Both queries pass showSuspendedSales true, so suspended sales are counted too. A non-empty
     * result for either status is enough to require confirmation.
     */
    private fun continueButtonPressed() {
        val pendingOrders = OrderManager.getOrders(
            null, null, null, null, serverSyncStatus = "pending", showSuspendedSales = true)
        val failedOrders = OrderManager.getOrders(
            null, null, null, null, serverSyncStatus = "failed", showSuspendedSales = true)
        if (pendingOrders.isNotEmpty() || failedOrders.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            // The dialog cannot be cancelled, so the user must choose. No only closes the dialog
            // and leaves this screen as it is; Yes goes on to restart.
            builder.setMessage(getString(R.string.string_confirm_restart))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.string_no)) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(getString(R.string.string_yes)) { _, _ ->
                    restartApplication()
                }
            val alert = builder.create()
            alert.show()

        } else {
            restartApplication()
        }
    }

    /**
     * Clears the user details through UserManager before handing off to Utils.restartApplication.
     * Both the dialog's Yes button and the path with no pending or failed orders end here.
     */
    private fun restartApplication() {
        UserManager.clearDetailsForLogout()
        Utils.restartApplication(this)
    }

    private fun openReportsPage() {
        startActivity(Intent(this, ReportsActivity::class.java))
    }
}
