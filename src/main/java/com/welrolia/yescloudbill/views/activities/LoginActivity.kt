/*
 * Runs the sign-in screen: the password field's Done or Enter action and the login button both
 * lead to attemptLogin, which checks that neither field is empty before calling login. If
 * OfflineLicenceManager reports a licence, login goes straight to StartActivity; otherwise it
 * sends the credentials to the server through ApiHelper. The login button holds the shared state:
 * showProgress puts it in its loading state and loginWithServer disables it. Only the error path
 * restores it, through loginApiCompleted, because success closes this screen. The other links open
 * LicenceActivity, a plans web page or WhatsApp support.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.LoginRequestModel
import com.welrolia.yescloudbill.api.LoginResponseModel
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.managers.licence.OfflineLicenceManager
import com.welrolia.yescloudbill.utils.FirebaseAnalyticsHelper
import com.welrolia.yescloudbill.utils.WhatsappUtils
import com.welrolia.yescloudbill.views.custom.WelroliaButton

class LoginActivity : BaseActivity() {

    override val loginRequired = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // IME_NULL is the id sent for a hardware Enter key, so both Enter and the keyboard's Done
        // button submit; returning true marks the action as handled, and any other id falls
        // through to default handling.
        findViewById<EditText>(R.id.etPassword).setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                return@setOnEditorActionListener true
            }
            false
        }

        findViewById<WelroliaButton>(R.id.loginButton).setOnClickListener {
            attemptLogin()
        }

        findViewById<AppCompatTextView>(R.id.btAddLicenceToken).setOnClickListener {
            adLicenceTokenPressed()
        }

        findViewById<AppCompatTextView>(R.id.btPurchaseLicence).setOnClickListener {
            purchaseLicencePressed()
        }

        findViewById<AppCompatTextView>(R.id.btContactOnWhatsapp).setOnClickListener { it ->
            WhatsappUtils.openWhatsappSupport(it)
        }

    }


    private fun attemptLogin() {


        // Clears errors left from a previous attempt so only the current problems are shown.
        findViewById<AutoCompleteTextView>(R.id.userName).error = null
        findViewById<EditText>(R.id.etPassword).error = null


        val username = findViewById<AutoCompleteTextView>(R.id.userName).text.toString()
        val password = findViewById<EditText>(R.id.etPassword).text.toString()

        var cancel = false
        var focusView: View? = null


        // Password is checked before username, and each failing check overwrites focusView, so
        // when both fields are empty both get an error but focus lands on the username field.
        if (TextUtils.isEmpty(password)) {
            findViewById<EditText>(R.id.etPassword).error =
                getString(R.string.error_invalid_password)
            focusView = findViewById(R.id.etPassword)
            cancel = true
        }


        if (TextUtils.isEmpty(username)) {
            findViewById<AutoCompleteTextView>(R.id.userName).error =
                getString(R.string.error_field_required)
            focusView = findViewById(R.id.userName)
            cancel = true
        }

        // When validation fails no request is made and the button never enters its loading state;
        // showProgress runs only on the path that calls login.
        if (cancel) {
            focusView?.requestFocus()
        } else {
            showProgress()
            login(username, password)
        }
    }


    private fun login(username: String, password: String) {
        // A stored offline licence takes priority over a server login.
        if (OfflineLicenceManager.isLicenceAvailable()) {
            loginWithLicenceCredentials(username, password)
        } else {
            loginWithServer(username, password)
        }
    }

    /**
     * The entered credentials are not used here; this opens StartActivity and finishes this
     * activity so Back does not return to the login screen.
     */
    private fun loginWithLicenceCredentials(username: String, password: String) {
        startActivity(Intent(this, StartActivity::class.java))
        finish()
    }

    private fun loginWithServer(emailStr: String, passwordStr: String) {
        // Disabled before the request so repeated taps cannot send duplicate logins while one is
        // in flight.
        findViewById<WelroliaButton>(R.id.loginButton).isEnabled = false

        FirebaseAnalyticsHelper.sendEvent(
            eventName = "LOGIN_ATTEMPT",

            params = bundleOf(
                "email" to emailStr
            )
        )


        // The first lambda handles a parsed LoginResponseModel, and the second receives an error
        // message string.
        ApiHelper.apiRequest(ApiService.get(this)
            .login(LoginRequestModel(emailStr, passwordStr)), context = this,
            { result: LoginResponseModel ->
                val loginData = result.data
                // The token and licence user are stored, and salesperson loading is started,
                // before StartActivity is launched.
                UserManager.storeLegacyPosServerToken(loginData.token)
                UserManager.setLicenceUser(licenceUser = loginData.user)
                SalespersonManager.loadSalesPersonsFromServer(this@LoginActivity)
                val intent = Intent(this@LoginActivity, StartActivity::class.java)
                startActivity(intent)
                finish()

                FirebaseAnalyticsHelper.sendEvent(
                    eventName = "LOGIN_SUCCESS",

                    params = bundleOf(
                        "email" to emailStr
                    )
                )


            },
            { error: String ->
                AlertHelper.toastOnUiThread(this@LoginActivity, "Error: " + error)
                // Re-enables the button and ends its loading state so the user can retry; without
                // this the button would stay disabled.
                loginApiCompleted()
                FirebaseAnalyticsHelper.sendEvent(
                    eventName = "LOGIN_FAILED",

                    params = bundleOf(
                        "email" to emailStr,
                        "error" to error
                    )
                )
            }
        )
    }


    private fun adLicenceTokenPressed() {
        val intent = Intent(this, LicenceActivity::class.java)
        startActivity(intent)
    }

    private fun purchaseLicencePressed(){
        val intent = Intent(Intent.ACTION_VIEW)
        // Opens the plans page in whichever app handles ACTION_VIEW for that link.
        intent.data = Uri.parse("https://pos-legacy.vendor.example/plans")
        startActivity(intent)
    }

    /**
     * Only the error path calls this; on success the activity finishes instead. runOnUiThread
     * keeps the view changes on the main thread whichever thread the callback runs on.
     */
    private fun loginApiCompleted() {
        runOnUiThread {
            hideProgress()
            findViewById<WelroliaButton>(R.id.loginButton).isEnabled = true
        }
    }

    private fun showProgress() {
        findViewById<WelroliaButton>(R.id.loginButton).setLoading(true, "Logging in...")
    }

    private fun hideProgress() {
        findViewById<WelroliaButton>(R.id.loginButton).setLoading(false)
    }

}
