/*
 * Runs a signed-in session through logout on the Settings page and checks both sides. On the
 * server, the terminal loses its device and every terminal token is gone; on the device, the login
 * and the Realm shifts are gone. It then checks that no session-expired screen was started, and
 * that the home screen leads to login once it is paused and resumed.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Intent
import android.view.View
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.views.activities.LoginActivity
import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.activities.ManageActivity
import com.welrolia.yescloudbill.views.activities.SessionExpiredActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings' logout detaches the terminal on the server, wipes the device and leads to the login screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun logoutDetachesTheTerminalWipesAndShowsLogin() {
        val store = TestApp.server.store
        TestApp.signIn()
        // What the attach stored besides the token: the terminal id, and the device on the server's terminal.
        SharedPrefManager.storeString("selected_terminal_id", "1")
        store.shops[1]!!.terminals[0].addProperty("mac_id", "a1b2c3d4e5f60789")
        UserManager.loadUserProfile(app, {}, {})
        // The profile loads asynchronously; waiting for the shop update permission makes sure it
        // has arrived before logout.
        TestApp.waitUntil { UserManager.isUserHaveShopUpdatePermission() }
        // A shift is started so that the test can check logout leaves no Shift rows in Realm.
        ShiftManager.startShift(app, "Shift-1", null)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()

        // ManageActivity opens the Settings page when PAGE_ID is R.id.settings.
        val settings = Robolectric.buildActivity(ManageActivity::class.java, Intent().putExtra(ManageActivity.PAGE_ID, R.id.settings)).setup()
        val manage = settings.get()
        manage.findViewById<View>(R.id.btLogout).performClick()
        // The test waits until ManageActivity is finishing, and only then checks the server and
        // local state.
        TestApp.waitUntil { manage.isFinishing }
        assertNull(store.shops[1]!!.terminals[0].get("mac_id"))
        assertTrue(store.terminalTokens.isEmpty())
        assertFalse(UserManager.isLoggedIn())
        assertTrue(Realm.getDefaultInstance().where(Shift::class.java).findAll().isEmpty())

        // Drains every started activity, because nextStartedActivity removes one intent per call
        // and the sequence stops at the first null.
        val started = generateSequence { shadowOf(app).nextStartedActivity?.component?.className }.toList()
        assertFalse(started.toString(), started.contains(SessionExpiredActivity::class.java.name))
        // Once home is paused and resumed, the next started activity must be LoginActivity.
        home.pause().resume()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // Both controllers are destroyed so that their activities do not outlive the test.
        settings.pause().stop().destroy()
        home.pause().stop().destroy()
    }
}
