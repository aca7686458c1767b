/*
 * Runs first-time bill numbering setup in two steps inside a dialog that cannot be closed by
 * touching outside it. In the first step the user confirms a bill number prefix, and Next asks
 * ShopManager for the next number for that prefix from the server. In the second step the returned
 * number can be edited, and Start Invoicing saves the prefix and number to ConfigManager and then
 * calls onSuccess.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import java.util.Calendar
import org.jetbrains.anko.runOnUiThread

class InitialPosSetupDialog(context: Context, val onSuccess: () -> Unit) : Dialog(context) {

    /**
     * Prefix captured when Next is pressed. It is what the server lookup used and what Start
     * Invoicing saves.
     */
    private var mBillPrefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_initial_pos_setup)
        window?.setLayout(
            if (Utils.isLandscape(context)) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(false)
        setUpViews()
        setListeners()
    }

    private fun setUpViews() {
        // An existing prefix is kept. If it is empty, the default is the current four-digit year
        // followed by "/T1/".
        val billNumberPrefix = ConfigManager.billNumberPrefix.takeIf { it.isNotEmpty() } ?: "${Calendar.getInstance().get(Calendar.YEAR)}/T1/"
        findViewById<TextInputEditText>(R.id.etBillNumberPrefix).setText(billNumberPrefix)
        // Users without shop update permission cannot edit the prefix but can still continue with
        // the shown value.
        if (!UserManager.isUserHaveShopUpdatePermission()) {
            findViewById<TextInputEditText>(R.id.etBillNumberPrefix).isEnabled = false
        }
    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btNext).setOnClickListener {
            // The prefix is read only here. The field is locked next, so the saved prefix always
            // matches the one queried.
            mBillPrefix = findViewById<TextInputEditText>(R.id.etBillNumberPrefix).text.toString()
            val billPrefix = mBillPrefix

            // Next is locked and shows loading until the server callback swaps it for Start
            // Invoicing.
            findViewById<WelroliaButton>(R.id.btNext).isEnabled = false
            findViewById<TextInputEditText>(R.id.etBillNumberPrefix).isEnabled = false
            findViewById<TextInputLayout>(R.id.etNextBillNumberLayout).visibility = View.VISIBLE
            findViewById<WelroliaButton>(R.id.btNext).setLoading(true)
            ShopManager.getHighestBillNoFromServer(context, billPrefix) { nextBillNumber ->
                context.runOnUiThread {
                    // The server result is shown as editable text, so the user may change it
                    // before saving.
                    findViewById<TextInputEditText>(R.id.etNextBillNumber).setText(nextBillNumber.toString())
                    findViewById<TextInputEditText>(R.id.etNextBillNumber).isEnabled = true
                    findViewById<WelroliaButton>(R.id.btNext).visibility = View.GONE
                    findViewById<WelroliaButton>(R.id.btStartInvoicing).visibility = View.VISIBLE
                }
            }
        }
        findViewById<WelroliaButton>(R.id.btStartInvoicing).setOnClickListener {
            // Blank text, non-digit text such as "12a", or a value beyond Int range gives null and
            // shows the required-field error.
            val nextBillNumber = findViewById<TextInputEditText>(R.id.etNextBillNumber).text.toString().toIntOrNull()
            if (nextBillNumber == null) {
                findViewById<TextInputEditText>(R.id.etNextBillNumber).error = context.getString(R.string.error_field_required)
                return@setOnClickListener
            }
            // Config is written before onSuccess runs, so the callback sees the new prefix and
            // number.
            ConfigManager.billNumberPrefix = mBillPrefix
            ConfigManager.nextBillNumber = nextBillNumber
            onSuccess()
            dismiss()
        }
    }
}
