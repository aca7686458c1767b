/*
 * Drives the onboarding and licence screens under Robolectric and checks where each button leads
 * and which requests reach the licence server. Before each test the app is reset through TestApp
 * and the shared server's request log is cleared, so each test's request assertions see only its
 * own calls. Screens are opened from the intent the previous screen started, and open checks that
 * the intent names the expected activity, so a chain of opens checks the whole flow. Results that
 * depend on the server are polled with TestApp.waitUntil before they are asserted.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import backend.LicenceServer
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.licence.WelroliaLicenceManager
import com.welrolia.yescloudbill.models.Licence
import com.welrolia.yescloudbill.models.Payment
import com.welrolia.yescloudbill.models.SubscriptionPlan
import com.welrolia.yescloudbill.views.activities.LicenceActivity
import com.welrolia.yescloudbill.views.activities.LoginActivity
import com.welrolia.yescloudbill.views.activities.findButtonLabelled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The licence server replacement (it refuses every call), started once for the test JVM: its URL
 * must be set before LicenceApiService first builds its client, which it keeps while the auth token
 * stays the same.
 */
object LicenceHost {
    /**
     * The first read starts the server and writes its URL into the licence URL system property;
     * later reads reuse the same server, so its request log is shared by every test.
     */
    val server: LicenceServer by lazy { LicenceServer.start().also { System.setProperty("welrolia.licence.url", it.url) } }
}

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * This is a getter, not a stored value, so setUp's clear() is the first read of
     * LicenceHost.server and starts the server.
     */
    private val requests get() = LicenceHost.server.requests

    @Before
    fun setUp() {
        TestApp.reset()
        // Clearing after the reset means every test starts with an empty request log.
        requests.clear()
    }

    /**
     * When an intent is given, it must name T, so a wrong navigation fails here; the activity is
     * then built from that intent, or from a default intent when none is given, and run through
     * setup.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T {
        intent?.let { assertEquals(T::class.java.name, it.component?.className) }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Returns the intent that the click started, or null if it started nothing.
     * nextStartedActivity also removes that intent, so each started activity is seen once.
     */
    private fun Activity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun eachOnboardingScreenMovesOnAsItsAnswerSays() {
        val haveKey = open<HaveLicenceKeyActivity>()
        // A positive answer to the licence-key question starts no activity.
        assertNull(haveKey.click(R.id.btPositive))
        val haveAccount = open<HaveAccountActivity>(haveKey.click(R.id.btNegative))
        assertEquals("Do you have an account with us already?", haveAccount.findViewById<TextView>(R.id.tvQuestion).text.toString())
        // Sign-in is opened only to confirm that the positive answer leads there; the flow goes on
        // from the same HaveAccount screen, whose negative answer leads to signup.
        open<SignInActivity>(haveAccount.click(R.id.btPositive))
        val signup = open<SignupActivity>(haveAccount.click(R.id.btNegative))
        val trial = open<WantTrialLicenceActivity>(signup.click(R.id.btAction))
        // The trial question's negative button is labelled for plans and leads to PlansActivity
        // below, while its positive button starts nothing.
        assertEquals("Get plans", trial.findViewById<TextView>(R.id.btNegative).text.toString())
        assertNull(trial.click(R.id.btPositive))
        open<PlansActivity>(trial.click(R.id.btNegative))
    }

    @Test
    fun signInReachesTheLicenceServerAndShowsItsRefusal() {
        val signIn = open<SignInActivity>()
        signIn.findViewById<TextInputEditText>(R.id.etUsername).setText("meera@example.com")
        signIn.findViewById<TextInputEditText>(R.id.etPassword).setText("meera-pass-1")
        signIn.findViewById<View>(R.id.btAction).performClick()
        // The refusal arrives later as an error on the password field, so the test waits for it
        // instead of asserting right after the click.
        TestApp.waitUntil { signIn.findViewById<TextInputEditText>(R.id.etPassword).error != null }
        assertEquals("Username and password not matching", signIn.findViewById<TextInputEditText>(R.id.etPassword).error.toString())
        // Exactly one request is allowed, the login POST; a retry or an extra call would make this
        // list longer and fail.
        assertEquals(listOf("POST /api/auth/login"), requests.toList())
        // A refused login stores no auth token and starts no activity.
        assertEquals("", SharedPrefManager.getString("welrolia_auth_token", ""))
        assertNull(shadowOf(signIn).nextStartedActivity)
    }

    @Test
    fun plansAreAskedOfTheLicenceServerAndItsRefusalIsShown() {
        val plans = open<PlansActivity>()
        // Once the error layout shows, the loading layout and the plan list must both be hidden,
        // and the plans GET must be the only request.
        TestApp.waitUntil { plans.findViewById<View>(R.id.errorLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, plans.findViewById<View>(R.id.loadingLayout).visibility)
        assertEquals(View.GONE, plans.findViewById<View>(R.id.planListLayout).visibility)
        assertEquals(listOf("GET /api/subscription-plans"), requests.toList())
    }

    @Test
    fun aPlanPurchaseIsRefusedByTheLicenceServerBeforePaytm() {
        val plans = open<PlansActivity>()
        // The screen's own plans request is awaited first, so the log already holds it when the
        // purchase requests are checked.
        TestApp.waitUntil { requests.isNotEmpty() }
        val plan = SubscriptionPlan("p1", "Yearly", "yearly", 1, 1, "none", 1, 499f)
        // The adapter gets one plan built by hand, because the server refuses the plans call; the
        // row is created and bound in a throwaway FrameLayout parent.
        val adapter = PlansAdapter(plans).apply { setData(listOf(plan)) }
        val row = adapter.createViewHolder(FrameLayout(plans), 0).also { adapter.bindViewHolder(it, 0) }.itemView
        // The label is the rupee sign followed by 499f as Kotlin prints a Float, which is 499.0.
        assertEquals("₹499.0", row.findViewById<TextView>(R.id.tvAmount).text.toString())
        row.performClick()
        // Tapping the row starts a purchase whose request to the server is the payments POST.
        TestApp.waitUntil { "POST /api/payments" in requests }

        var answered = false
        var payment: Payment? = null
        // purchasePlan is called directly so its callback can be checked: a refused purchase
        // answers null, shows no toast and opens no activity.
        WelroliaLicenceManager.purchasePlan(plans, plan) { payment = it; answered = true }
        TestApp.waitUntil { answered }
        assertNull(payment)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(plans).nextStartedActivity)
    }

    @Test
    fun paytmsStandInReportsTheTransactionUnpaid() {
        // The licence server never creates a payment, so test code hands over the one it would answer
        // with; the Paytm stand-in answers unpaid and the app only tells so.
        val plans = open<PlansActivity>()
        // initiatePayment is not public, so it is reached by reflection and invoked on the manager
        // object with a payment built here.
        WelroliaLicenceManager::class.java.getDeclaredMethod("initiatePayment", Activity::class.java, Payment::class.java)
            .apply { isAccessible = true }
            .invoke(WelroliaLicenceManager, plans, Payment("order-1", 499f, "paytm", "CREATED", null, null, "txn-token", "merchant"))
        // Runs the tasks pending on the main looper, so the toast from the transaction response
        // exists before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals("onTransactionResponse", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deviceLicenceLookupAsksByAndroidIdAndIsRefused() {
        val plans = open<PlansActivity>()
        TestApp.waitUntil { requests.isNotEmpty() }
        // A device always has an ANDROID_ID; Robolectric starts without one.
        val deviceId = "a1b2c3d4e5f60719"
        Settings.Secure.putString(plans.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        // init runs after the ID is set so that the lookup below can ask by this value.
        WelroliaLicenceManager.init(plans)
        var answered = false
        var licence: Licence? = null
        WelroliaLicenceManager.isLicenceAvailable(plans) { licence = it; answered = true }
        TestApp.waitUntil { answered }
        assertNull(licence)
        // The last request is checked with last() because the log also holds the plans request
        // made when the screen opened.
        assertEquals("GET /api/licences/device-id/$deviceId", requests.last())
    }

    @Test
    fun supportLinksOpenWhatsappAndTheBrowser() {
        // Asserts that the intent is a VIEW intent and returns its data URI as text; a null intent
        // throws at !!.
        fun Intent?.uri() = this!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data.toString()
        val whatsapp = "whatsapp://send?phone=+15550100100&text=Hello\nNeed support on POS App"
        val login = open<LoginActivity>()
        assertEquals(whatsapp, login.click(R.id.btContactOnWhatsapp).uri())
        assertEquals("https://pos-legacy.vendor.example/plans", login.click(R.id.btPurchaseLicence).uri())
        val plans = open<PlansActivity>()
        assertEquals(whatsapp, plans.click(R.id.btWhatsappCustomerCare).uri())
        val licence = open<LicenceActivity>()
        // The licence screen's button is found by its label through findButtonLabelled, not by id.
        licence.window.decorView.findButtonLabelled("Contact us on WhatsApp")!!.performClick()
        assertEquals(whatsapp, shadowOf(licence).nextStartedActivity.uri())
    }
}
