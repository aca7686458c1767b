/*
 * Checks the passcode gate that MainActivity puts in front of selling when salesperson login is
 * required. Starting MainActivity sends the user to SalespersonLoginActivity. A correct four-digit
 * code selects that salesperson and returns to MainActivity in a fresh task, and btLock clears the
 * selection and asks again. setUp loads the server's two salespeople and starts a shift before
 * turning the flag on. tearDown turns the flag off because the setting stays in ConfigManager for
 * later tests. Started intents are read app-wide and awaited, since they can arrive after the
 * clicks.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.view.View
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** With salesperson login on, the selling screen asks for a cashier's passcode; the lock asks again. */
@RunWith(RobolectricTestRunner::class)
class SalespersonLoginActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val keys = listOf(R.id.bt0, R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8, R.id.bt9)

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.signIn()
        SalespersonManager.loadSalesPersonsFromServer(app)
        // Both salespeople must be stored before any code can match one.
        TestApp.waitUntil { SalespersonManager.getSalesPersons()?.size == 2 }
        ShiftManager.startShift(app, "Shift-1", null)
        ConfigManager.isSalesPersonLoginRequired = true
    }

    @After
    fun tearDown() {
        ConfigManager.isSalesPersonLoginRequired = false
    }

    private fun awaitStarted(activity: Class<*>): Intent {
        var next: Intent? = null
        // Reading nextStartedActivity takes the intent off the queue, so each call waits for a new
        // start.
        TestApp.waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(activity.name, next!!.component?.className)
        return next!!
    }

    /**
     * Each digit char picks its key by offset from '0'. The screen acts on the fourth digit with
     * no submit key pressed.
     */
    private fun SalespersonLoginActivity.type(code: String) = code.forEach { findViewById<View>(keys[it - '0']).performClick() }

    @Test
    fun aCashierSignsInWithTheirCodeAndTheLockAsksAgain() {
        // Built and torn down at once: starting MainActivity is enough to send the user to the
        // passcode screen.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        awaitStarted(SalespersonLoginActivity::class.java)
        Robolectric.buildActivity(SalespersonLoginActivity::class.java).setup().get().type("1234")
        val home = awaitStarted(MainActivity::class.java)
        // The intent back to MainActivity clears the task, and the chosen id is stored in shared
        // preferences as signed_salesperson_id.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("Priya", SalespersonManager.getSelectedSalesperson()?.name)
        assertEquals(1, SharedPrefManager.getInt("signed_salesperson_id", -1))

        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup()
        val lock = main.get().findViewById<View>(R.id.btLock)
        assertEquals(View.VISIBLE, lock.visibility)
        lock.performClick()
        awaitStarted(SalespersonLoginActivity::class.java)
        assertNull(SalespersonManager.getSelectedSalesperson())
        main.pause().stop().destroy()
    }

    @Test
    fun aWrongCodeIsRefusedAndTheEntryCleared() {
        val screen = Robolectric.buildActivity(SalespersonLoginActivity::class.java).setup().get()
        // An unknown code selects no one and starts nothing. The looper is then moved 300 ms on so
        // that work posted with a delay after the refusal runs before the next code.
        screen.type("9999")
        assertNull(SalespersonManager.getSelectedSalesperson())
        assertNull(shadowOf(app).nextStartedActivity)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        screen.type("5678")
        awaitStarted(MainActivity::class.java)
        assertEquals("Karan", SalespersonManager.getSelectedSalesperson()?.name)
    }
}
