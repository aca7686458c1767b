/*
 * Activates an offline licence from a pasted token. onLoadLicenceTokenPressed decodes the token
 * with OfflineLicenceManager's public key and stores the result in mOfflineLicenceData. It then
 * shows either a valid card, with licence details and a credentials form, or an invalid card.
 * onSaveLicence reads that stored result, checks the username and password fields and saves the
 * licence with them, so a token must load successfully before saving does anything. After saving,
 * a dialog closes the activity.
 */
package com.welrolia.yescloudbill.views.activities

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import com.google.android.material.checkbox.MaterialCheckBox
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.licence.OfflineLicenceManager
import com.welrolia.yescloudbill.models.OfflineLicenceData
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.WhatsappUtils
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.Date
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

class LicenceActivity : AppCompatActivity() {

    /**
     * Null until a token decodes, and reset to null by any failed load, which makes onSaveLicence
     * return without doing anything.
     */
    private var mOfflineLicenceData: OfflineLicenceData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licence)
        setSupportActionBar(findViewById(R.id.toolbar))
    }

    fun onClearLicenceTokenPressed(view: View) {
        findViewById<AppCompatEditText>(R.id.etLicenceToken).setText("")
    }

    /**
     * The annotation declares these checked exceptions for Java callers; any that the key or
     * decode calls throw are not caught here.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun onLoadLicenceTokenPressed(view: View) {
        val token = findViewById<AppCompatEditText>(R.id.etLicenceToken).text.toString()
        val publicKey = OfflineLicenceManager.getPublicKey()

        val offlineLicenceData = OfflineLicenceManager.decodeLicence(token, publicKey)
        mOfflineLicenceData = offlineLicenceData

        // On failure only the not-valid card stays visible, which also hides details from an
        // earlier successful load.
        if (offlineLicenceData == null) {
            findViewById<CardView>(R.id.layoutSignatureValid).visibility = View.GONE
            findViewById<CardView>(R.id.layoutSetCredentials).visibility = View.GONE
            findViewById<CardView>(R.id.layoutSignatureNotValid).visibility = View.VISIBLE
            mOfflineLicenceData = null
        } else {
            findViewById<CardView>(R.id.layoutSignatureValid).visibility = View.VISIBLE
            findViewById<CardView>(R.id.layoutSetCredentials).visibility = View.VISIBLE
            findViewById<CardView>(R.id.layoutSignatureNotValid).visibility = View.GONE

            updateLicenceDetails(offlineLicenceData)
            // The scroll is posted 200 ms later so the card, just switched from GONE to VISIBLE,
            // has been laid out and its top is a real position.
            findViewById<NestedScrollView>(R.id.scrollView).postDelayed({
                findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(
                    0,
                    findViewById<CardView>(R.id.layoutSignatureValid).top
                )
            }, 200)
            Utils.hideKeyboard(this)
        }
    }

    fun onSaveLicence(view: View) {
        val offlineLicenceData = mOfflineLicenceData ?: return

        val username = findViewById<AppCompatEditText>(R.id.etUsername).text.toString()
        // Each field is checked in turn and the first empty one gets an inline error; nothing is
        // saved until both are filled. Input made only of spaces counts as non-empty.
        if (username == "") {
            findViewById<AppCompatEditText>(R.id.etUsername).error = "Username should not be empty"
            return
        }

        val password = findViewById<AppCompatEditText>(R.id.etPassword).text.toString()
        if (password == "") {
            findViewById<AppCompatEditText>(R.id.etPassword).error = "Password should not be empty"
            return
        }

        val requireCredentialsAlways =
            findViewById<MaterialCheckBox>(R.id.checkboxRequireCredentialsAlways).isChecked

        // Saving happens before the dialog is shown; the activity finishes only when the user
        // presses the dialog's button.
        OfflineLicenceManager.saveLicence(
            offlineLicence = offlineLicenceData,
            username = username,
            password = password,
            requireCredentialsAlways = requireCredentialsAlways,
        )
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setMessage("Licence configured successfully")
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Continue to login") { _, _ ->
            alertDialog.dismiss()
            finish()
        }
        alertDialog.show()
    }

    fun onWhatsappContact(view: View) {
        WhatsappUtils.openWhatsappSupport(view)
    }

    /**
     * Copies the decoded licence's plan, amount, expiry and bill-format fields into the summary
     * card.
     */
    private fun updateLicenceDetails(offlineLicenceData: OfflineLicenceData) {
        findViewById<AppCompatTextView>(R.id.tvLicencePlan).text = offlineLicenceData.planName
        findViewById<AppCompatTextView>(R.id.tvLicenceAmount).text =
            offlineLicenceData.amount.toFloat().amountFormat()
        // exp is in seconds and Date takes milliseconds; for example, exp 86400 becomes 86,400,000
        // ms, one day after the epoch.
        findViewById<AppCompatTextView>(R.id.tvLicenceExpiry).text =
            DateUtils.getFormattedDate(Date(offlineLicenceData.exp * 1000))

        findViewById<AppCompatTextView>(R.id.tvLicenceShopName).text =
            offlineLicenceData.billFormat.shopName
        findViewById<AppCompatTextView>(R.id.tvLicenceAddress1).text =
            offlineLicenceData.billFormat.address1
        findViewById<AppCompatTextView>(R.id.tvLicenceAddress2).text =
            offlineLicenceData.billFormat.address2
        findViewById<AppCompatTextView>(R.id.tvLicenceAddress3).text =
            offlineLicenceData.billFormat.address3
        findViewById<AppCompatTextView>(R.id.tvLicenceAddress4).text =
            offlineLicenceData.billFormat.address4

        findViewById<AppCompatTextView>(R.id.tvLicenceMobile).text =
            offlineLicenceData.billFormat.telNo
        findViewById<AppCompatTextView>(R.id.tvLicenceTin).text = offlineLicenceData.billFormat.tin
        findViewById<AppCompatTextView>(R.id.tvLicenceFooter1).text =
            offlineLicenceData.billFormat.footer1
        findViewById<AppCompatTextView>(R.id.tvLicenceFooter2).text =
            offlineLicenceData.billFormat.footer2
    }

}
