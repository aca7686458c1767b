/*
 * Tests the path StartActivity takes after login against the in-process server. The login is faked
 * by minting a server token for a user and storing it as the legacy token, and ANDROID_ID is fixed
 * so attached terminals can be matched to this device. Each test asserts which activity starts
 * next and what the server's shop and terminal records hold afterwards. A lone shop is picked by
 * itself and several are listed; a lone free terminal is attached by itself and the app restarts
 * into initialisation, while a taken terminal is attached only after confirmation.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TerminalManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.ShopProfile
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
import org.robolectric.shadows.ShadowDialog

/** After login StartActivity picks the shop and the terminal, then restarts the app. */
@RunWith(RobolectricTestRunner::class)
class ShopAndTerminalTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestApp.server.store
    /**
     * Written as ANDROID_ID before each test; attaching a terminal must store it as that
     * terminal's mac_id.
     */
    private val deviceId = "a1b2c3d4e5f60789"

    @Before
    fun setUp() {
        TestApp.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    }

    /** The state LoginActivity stores: the user's token. */
    private fun loggedIn(username: String) {
        // Maps a new token to the user with that username; first throws if the store has no such
        // user.
        val token = store.newToken().also { store.userTokens[it] = store.users.first { u -> u.username == username }.id }
        UserManager.storeLegacyPosServerToken(token)
    }

    private fun awaitStarted(activity: Class<*>): Intent {
        var next: Intent? = null
        // Takes only the very next started intent, unlike Day.next, so an unexpected activity
        // started first fails the assertion.
        TestApp.waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(activity.name, next!!.component?.className)
        return next!!
    }

    private fun rows(list: RecyclerView, textId: Int, expected: List<String>): List<android.view.View> {
        // Polls because the list fills asynchronously. measure(0, 0) passes UNSPECIFIED specs, and
        // the row texts must equal expected in order.
        TestApp.waitUntil {
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() } == expected
        }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Finds the terminal with id across all shops; first throws if there is none.
     */
    private fun terminal(id: Int) = store.shops.values.flatMap { it.terminals }.first { it.get("id").asInt == id }

    @Test
    fun aSingleShopIsPickedByItself() {
        loggedIn("meera@example.com")
        Robolectric.buildActivity(StartActivity::class.java).setup()
        awaitStarted(TerminalListActivity::class.java)
        assertEquals(1, ShopManager.getShopProfile()?.id)
    }

    @Test
    fun severalShopsAreListedAndATapPicksOne() {
        loggedIn("arjun@example.com")
        Robolectric.buildActivity(StartActivity::class.java).setup()
        awaitStarted(ShopListActivity::class.java)
        // Listing shops must not pick one before a tap.
        assertNull(ShopManager.getShopProfile())
        val page = Robolectric.buildActivity(ShopListActivity::class.java).setup()
        // The second row is the second shop, whose profile id is 3.
        rows(page.get().findViewById(R.id.rvShopList), R.id.tvShopName, listOf("Arjun Stores", "Arjun Stores Annex"))[1].performClick()
        assertEquals(3, ShopManager.getShopProfile()?.id)
        awaitStarted(TerminalListActivity::class.java)
        page.pause().stop().destroy()
    }

    @Test
    fun aSingleFreeTerminalIsAttachedByItselfAndTheAppRestartsIntoInitialisation() {
        // Leaves shop 1 with one terminal and a subscription ending far ahead, so it is attached
        // without asking.
        store.shops[1]!!.terminals.removeIf { it.get("id").asInt == 2 }
        store.shops[1]!!.profile.addProperty("subscription_end_date", "2099-01-01T00:00:00Z")
        loggedIn("meera@example.com")
        Robolectric.buildActivity(StartActivity::class.java).setup()
        val restart = awaitStarted(StartActivity::class.java)
        assertTrue(restart.getBooleanExtra(StartActivity.INITIALISE_REQUIRED, false))
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(deviceId, terminal(1).get("mac_id").asString)
        assertTrue(TerminalManager.isTerminalAttached())
        // The restarted app carries the terminal's token and, being asked to initialise, loads the salespersons.
        Robolectric.buildActivity(StartActivity::class.java, restart).setup()
        TestApp.waitUntil { SalespersonManager.getSalesPersons()?.size == 2 }
    }

    @Test
    fun aTakenTerminalIsForceAttachedOnlyAfterConfirming() {
        loggedIn("meera@example.com")
        // The profile is set directly, so the terminal list opens without StartActivity picking
        // the shop.
        ShopManager.setShopProfile(GsonHelper.createGson().fromJson(store.shops[1]!!.profile, ShopProfile::class.java))
        val page = Robolectric.buildActivity(TerminalListActivity::class.java).setup()
        val taken = rows(page.get().findViewById(R.id.rvTerminalList), R.id.tvTerminalName, listOf("Counter 1", "Counter 2"))[1]
        // Counter 2 already belongs to a device, so it shows Attached.
        assertEquals("Attached", taken.findViewById<TextView>(R.id.tvStatus).text.toString())

        taken.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirm.isShowing)
        // Only confirming the dialog attaches the terminal, which then carries this device's id.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitStarted(StartActivity::class.java)
        assertEquals(deviceId, terminal(2).get("mac_id").asString)
        assertTrue(TerminalManager.isTerminalAttached())
        page.pause().stop().destroy()
    }
}
