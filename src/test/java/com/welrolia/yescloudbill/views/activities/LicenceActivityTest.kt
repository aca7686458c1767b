/*
 * These tests check that the licence screen refuses tokens that do not verify against the app's
 * key and stores nothing for them. The screen's buttons have no ids, so findButtonLabelled
 * searches the view tree depth-first for a TextView whose text equals the label; a Button is a
 * TextView. One test signs a well-formed licence with a fresh RSA key; the other feeds an unsigned
 * token, a malformed string and an empty string. After each, the signature-not-valid card must
 * show and no licence may be available.
 */
package com.welrolia.yescloudbill.views.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.licence.OfflineLicenceManager
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.KeyPairGenerator
import java.util.Date

/** The button whose label is [text] (the licence screen's buttons are wired by android:onClick, without ids). */
fun View.findButtonLabelled(text: String): View? = when {
    // Button extends TextView, so this match also finds buttons by their label.
    this is TextView && this.text.toString() == text -> this
    // The sequence is lazy, so the search stops at the first match in child order.
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).findButtonLabelled(text) }.firstOrNull()
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class LicenceActivityTest {
    @Before
    fun setUp() = TestApp.reset()

    /** A licence the test signs with a key pair of its own, with the app's issuer and a year ahead. */
    private fun licenceSignedByOtherKey(): String {
        // A fresh 2048-bit pair on each call, so the signature cannot verify against the app's
        // key. Issuer and claim match the app's, leaving the signature as the only fault; the
        // expiry is 365 days of 86,400,000 ms.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        return Jwts.builder().setIssuer(OfflineLicenceManager.getIssuer()).claim("planName", "Yearly")
            .setExpiration(Date(System.currentTimeMillis() + 365L * 86_400_000)).signWith(keys.private, SignatureAlgorithm.RS256).compact()
    }

    @Test
    fun licenceNotSignedWithTheAppsKeyIsRefusedAndNothingIsSaved() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btAddLicenceToken).performClick()
        // Opens through the login screen's add-licence button, the way a user reaches it.
        val activity = Robolectric.buildActivity(LicenceActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val root = activity.window.decorView
        activity.findViewById<AppCompatEditText>(R.id.etLicenceToken).setText(licenceSignedByOtherKey())
        root.findButtonLabelled("Load")!!.performClick()

        // Only the invalid-signature card shows; the valid and credentials cards stay hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutSignatureNotValid).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutSignatureValid).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutSetCredentials).visibility)
        activity.findViewById<AppCompatEditText>(R.id.etUsername).setText("meera@example.com")
        activity.findViewById<AppCompatEditText>(R.id.etPassword).setText("meera-pass-1")
        // The save button sits on the hidden card; pressed anyway, the screen's own guard stores nothing.
        root.findButtonLabelled("Save licence")!!.performClick()
        assertNull(ShadowDialog.getLatestDialog())
        // licence_expiry still reads its default of 0, so nothing was saved.
        assertEquals(0L, SharedPrefManager.get("licence_expiry", 0L))
        assertFalse(OfflineLicenceManager.isLicenceAvailable())
    }

    @Test
    fun unsignedMalformedAndEmptyLicencesAreRefused() {
        val activity = Robolectric.buildActivity(LicenceActivity::class.java).setup().get()
        // compact() without signWith gives a token with no signature part.
        val unsigned = Jwts.builder().setIssuer(OfflineLicenceManager.getIssuer()).claim("planName", "Yearly").compact()
        for (token in listOf(unsigned, "not-a-licence", "")) {
            // Hides the card before each token, so the assertion sees this token's result and not
            // the previous one's.
            activity.findViewById<View>(R.id.layoutSignatureNotValid).visibility = View.GONE
            activity.findViewById<AppCompatEditText>(R.id.etLicenceToken).setText(token)
            activity.window.decorView.findButtonLabelled("Load")!!.performClick()
            // The token is the assertion message, so a failure names the case.
            assertEquals(token, View.VISIBLE, activity.findViewById<View>(R.id.layoutSignatureNotValid).visibility)
        }
        assertFalse(OfflineLicenceManager.isLicenceAvailable())
    }
}
