/*
 * These tests drive the login screen against TestApp's fake server. typeAndLogin builds the
 * activity, fills both fields and presses login, then returns the activity for checks. Seed
 * credentials lead back to StartActivity and load the salespeople. A wrong password shows the
 * server's message. Empty fields are caught by local field errors, and no activity is started.
 */
package com.welrolia.yescloudbill.views.activities

import android.widget.EditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = TestApp.reset()

    private fun typeAndLogin(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.userName).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun seedUserLogsInAndReturnsToStart() {
        val activity = typeAndLogin("meera@example.com", "meera-pass-1")
        // The condition asserts the intent's class as soon as one appears, then ends the wait.
        TestApp.waitUntil { shadowOf(activity).nextStartedActivity?.also { assertEquals(StartActivity::class.java.name, it.component?.className) } != null }
        assertEquals(true, UserManager.isLoggedInOnLegacyPosServer())
        // The salespeople are fetched after login and arrive in the server's order.
        TestApp.waitUntil { SalespersonManager.getSalesPersons()?.map { it.name } == listOf("Priya", "Karan") }
    }

    @Test
    fun wrongPasswordShowsTheServersRefusal() {
        val activity = typeAndLogin("meera@example.com", "wrong-pass")
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error: Invalid username or password", ShadowToast.getTextOfLatestToast())
        // The login button is enabled again after the refusal, so the user can retry.
        assertTrue(activity.findViewById<android.view.View>(R.id.loginButton).isEnabled)
        assertEquals(false, UserManager.isLoggedIn())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyFieldsAreCaughtBeforeAnyRequest() {
        val activity = typeAndLogin("", "")
        // Both fields are empty, so each gets its own error.
        assertEquals(activity.getString(R.string.error_field_required), activity.findViewById<EditText>(R.id.userName).error)
        assertEquals(activity.getString(R.string.error_invalid_password), activity.findViewById<EditText>(R.id.etPassword).error)
        activity.findViewById<EditText>(R.id.userName).setText("meera@example.com")
        activity.findViewById<android.view.View>(R.id.loginButton).performClick()
        // Only the username was filled, so its error clears while the password error stays.
        assertNull(activity.findViewById<EditText>(R.id.userName).error)
        assertEquals(activity.getString(R.string.error_invalid_password), activity.findViewById<EditText>(R.id.etPassword).error)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
