package com.welrolia.yescloudbill.views.activities

import android.widget.EditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.UserManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun seedUserLogsInAndReturnsToStart() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.userName).setText("meera@example.com")
        activity.findViewById<EditText>(R.id.etPassword).setText("meera-pass-1")
        activity.findViewById<android.view.View>(R.id.loginButton).performClick()
        TestApp.waitUntil { shadowOf(activity).nextStartedActivity?.also { assertEquals(StartActivity::class.java.name, it.component?.className) } != null }
        assertEquals(true, UserManager.isLoggedInOnLegacyPosServer())
    }
}
