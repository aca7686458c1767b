/*
 * Checks the bill-number setup dialog shown on a first start against the test server's store. Each
 * test seeds that store, marks the shop's subscription as running, signs in and launches
 * StartActivity until the dialog is the latest dialog. It then fills the prefix, presses Next to
 * get a proposed number and presses Start invoicing. Finally it checks what is saved locally,
 * which activity starts and what the shop's server settings hold.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import com.google.gson.JsonObject
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.activities.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** On a first start the bill-number setup asks the server for the highest bill number of the prefix. */
@RunWith(RobolectricTestRunner::class)
class InitialPosSetupDialogTest {
    /**
     * Read again from TestApp on each access rather than kept in the test instance.
     */
    private val store get() = TestApp.server.store

    @Before
    fun setUp() {
        TestApp.reset()
        // Gives the device a fixed ANDROID_ID for every test, set after the reset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
    }

    /** Signed in on a shop whose basic subscription runs; StartActivity then opens the setup dialog. */
    private fun openSetup(shopId: Int, username: String): InitialPosSetupDialog {
        // An end date that has not passed, so the shop's basic subscription counts as running.
        store.shops[shopId]!!.profile.addProperty("subscription_end_date", "2099-01-01T00:00:00Z")
        TestApp.signIn(shopId, username)
        Robolectric.buildActivity(StartActivity::class.java).setup()
        // The dialog shows only after StartActivity's startup work, so the test waits until it is
        // the latest dialog.
        TestApp.waitUntil { ShadowDialog.getLatestDialog() is InitialPosSetupDialog }
        return ShadowDialog.getLatestDialog() as InitialPosSetupDialog
    }

    /**
     * A seeded sale holds only a full bill number and its bare number; as the first test shows, a
     * sale counts only for the prefix that its bill number carries.
     */
    private fun sale(shopId: Int, billNo: String, bare: Int) = store.shops[shopId]!!.sales.add(JsonObject().apply {
        addProperty("bill_no", billNo)
        addProperty("bare_bill_no", bare)
    })

    /**
     * Presses Next and waits until the next-number field has been filled from the server's answer.
     */
    private fun InitialPosSetupDialog.next(): EditText {
        findViewById<android.view.View>(R.id.btNext).performClick()
        val next = findViewById<EditText>(R.id.etNextBillNumber)
        TestApp.waitUntil { next.text.isNotEmpty() }
        return next
    }

    private fun startedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun theNextNumberFollowsTheServersHighestAndIsSavedAndPushed() {
        sale(1, "MB/41", 41)
        sale(1, "OTHER/90", 90)
        val dialog = openSetup(1, "meera@example.com")
        dialog.findViewById<EditText>(R.id.etBillNumberPrefix).setText("MB/")
        // The highest number under MB/ is 41, so 42 is proposed; OTHER/90 is higher but carries
        // another prefix and does not count.
        assertEquals("42", dialog.next().text.toString())
        dialog.findViewById<android.view.View>(R.id.btStartInvoicing).performClick()

        assertEquals("MB/", SharedPrefManager.getString("bill_number_prefix_2", ""))
        assertEquals(42, SharedPrefManager.getInt("bill_number_next", -1))
        assertEquals(MainActivity::class.java.name, startedActivity()?.component?.className)
        // The prefix reaches the shop's invoice_no_prefix setting on the server only after
        // MainActivity has been started, so the test polls for it.
        TestApp.waitUntil { store.shops[1]!!.settings.get("invoice_no_prefix")?.asString == "MB/" }
    }

    @Test
    fun aReadOnlyUserCannotChangeThePrefixAndAnEmptyNumberIsRefused() {
        // With the stored prefix cleared, the field is expected to show the current year followed
        // by /T1/.
        ConfigManager.billNumberPrefix = ""
        val dialog = openSetup(3, "arjun@example.com")
        val prefix = dialog.findViewById<EditText>(R.id.etBillNumberPrefix)
        // For this user in shop 3, the prefix field is disabled.
        assertFalse(prefix.isEnabled)
        assertEquals("${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)}/T1/", prefix.text.toString())
        val next = dialog.next()
        assertEquals("1", next.text.toString())

        next.setText("")
        dialog.findViewById<android.view.View>(R.id.btStartInvoicing).performClick()
        // An empty number is refused on the field with the required-field error, nothing is saved
        // and no activity starts.
        assertEquals(dialog.context.getString(R.string.error_field_required), next.error)
        assertFalse(ConfigManager.isNextBillNumberConfigured())
        assertNull(startedActivity())

        next.setText("7")
        dialog.findViewById<android.view.View>(R.id.btStartInvoicing).performClick()
        assertEquals(7, ConfigManager.nextBillNumber)
        assertEquals(prefix.text.toString(), ConfigManager.billNumberPrefix)
        assertEquals(MainActivity::class.java.name, startedActivity()?.component?.className)
        Thread.sleep(300)
        // After a fixed 300 ms wait, the server setting still reads AA, not the prefix used
        // locally.
        assertEquals("AA", store.shops[3]!!.settings.get("invoice_no_prefix").asString)
    }
}
