/*
 * These tests follow StartActivity to the page it opens when the subscription has ended or the
 * server answers 401, then check what that page's buttons do. setUp resets TestApp and fixes the
 * device's ANDROID_ID before any activity runs. awaitStarted polls the application's queue of
 * started activities and checks the target class; each next activity is built by hand from that
 * intent. Leaving the session-expired page must log out, clear the shop profile and the orders,
 * and restart StartActivity on a cleared task, but only after a confirmation when unsynced sales
 * exist.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.views.dialogs.InitialPosSetupDialog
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
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** The pages StartActivity hands over to when the session or the subscription has ended. */
@RunWith(RobolectricTestRunner::class)
class ExpiredPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApp.reset()
        // Sets a fixed Settings.Secure ANDROID_ID before any activity reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
    }

    /**
     * StartActivity decides its route after asynchronous calls, so the intent is polled for. Each
     * poll takes the next intent from the application's queue.
     */
    private fun awaitStarted(activity: Class<*>): Intent {
        var next: Intent? = null
        TestApp.waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(activity.name, next!!.component?.className)
        return next!!
    }

    @Test
    fun theSeedShopStopsAtSubscriptionExpiredAndReloadChecksAgain() {
        TestApp.signIn()
        Robolectric.buildActivity(StartActivity::class.java).setup()
        // The seed shop's subscription end date has already passed, so StartActivity routes here.
        awaitStarted(SubscriptionExpiredActivity::class.java)
        val page = Robolectric.buildActivity(SubscriptionExpiredActivity::class.java).setup().get()
        val text = page.findViewById<TextView>(R.id.tvDescription).text.toString()
        assertTrue(text, text.startsWith(page.getString(R.string.string_subscription_expired_on)) && text.contains("2021"))

        // Renewed on the server (test code alone sets the date): Reload runs the check again and passes it.
        TestApp.server.store.shops[1]!!.profile.addProperty("subscription_end_date", "2099-01-01T00:00:00Z")
        page.findViewById<View>(R.id.btReload).performClick()
        // Reload finishes this page and starts StartActivity again, which now passes the check and
        // shows the POS setup dialog.
        assertTrue(page.isFinishing)
        Robolectric.buildActivity(StartActivity::class.java, awaitStarted(StartActivity::class.java)).setup()
        TestApp.waitUntil { ShadowDialog.getLatestDialog() is InitialPosSetupDialog }
    }

    /** A signed-in terminal whose token the server no longer knows: the next call answers 401. */
    private fun sessionExpiredPage(): SessionExpiredActivity {
        // Signing in first leaves the app holding a token; clearing the server's tokens afterwards
        // makes the next call fail.
        TestApp.signIn()
        TestApp.server.store.terminalTokens.clear()
        Robolectric.buildActivity(StartActivity::class.java).setup()
        awaitStarted(SessionExpiredActivity::class.java)
        return Robolectric.buildActivity(SessionExpiredActivity::class.java).setup().get()
    }

    /**
     * The wiped state: logged out, no shop profile, no orders. CLEAR_TASK on the restart intent
     * drops the old back stack.
     */
    private fun assertWipedAndRestarted() {
        assertFalse(UserManager.isLoggedIn())
        assertNull(ShopManager.getShopProfile())
        assertTrue(Realm.getDefaultInstance().where(Order::class.java).findAll().isEmpty())
        assertTrue(awaitStarted(StartActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun a401OpensSessionExpiredAndContinueWipesAndRestarts() {
        sessionExpiredPage().findViewById<View>(R.id.btContinue).performClick()
        assertWipedAndRestarted()
    }

    @Test
    fun continueAsksFirstWhileSalesAreUnsynced() {
        // The unsynced order is inserted after the page opens, so the later Continue finds it.
        val page = sessionExpiredPage()
        Realm.getDefaultInstance().executeTransaction {
            it.insertOrUpdate(Order("MB/1", 1, 1, 0, null, Date(), 0f, 0f, 0f, 10f))
        }
        page.findViewById<View>(R.id.btContinue).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs the work the dialog button posted, before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Declining keeps the session, and nothing is started.
        assertTrue(UserManager.isLoggedIn())
        assertNull(shadowOf(app).nextStartedActivity)

        page.findViewById<View>(R.id.btContinue).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming wipes everything, including the unsynced order.
        assertWipedAndRestarted()
    }
}
