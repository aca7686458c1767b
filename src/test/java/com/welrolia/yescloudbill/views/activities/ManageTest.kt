/*
 * Drives each ManageActivity page other than settings under Robolectric against TestApp's server:
 * menu navigation and the subscription notice, the product, category and item editing flow, form
 * validation order, the salesperson and payment mode lists, and the about and support links. setUp
 * only resets and signs in, without granting subscriptions as the settings tests do, and the menu
 * check expects the scale and KOT pages to show NoSubscriptionFragment. Each test opens the
 * activity on its page with openManage and works through the fragment in contentPanel. The
 * RecyclerView and popup menu helpers lay lists out and fire menu entries so rows and actions can
 * be reached. Server-side effects are awaited with TestApp.waitUntil.
 */
package com.welrolia.yescloudbill.views.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.fragments.AboutUsFragment
import com.welrolia.yescloudbill.views.fragments.NoSubscriptionFragment
import com.welrolia.yescloudbill.views.fragments.PaymentModesManageFragment
import com.welrolia.yescloudbill.views.fragments.PrinterFragment
import com.welrolia.yescloudbill.views.fragments.ProductsManageFragment
import com.welrolia.yescloudbill.views.fragments.SalespersonManageFragment
import com.welrolia.yescloudbill.views.fragments.SettingsFragment
import com.welrolia.yescloudbill.views.fragments.ToBeUpdatedFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/** The ManageActivity pages (settings are in ManageSettingsTest). */
@RunWith(RobolectricTestRunner::class)
class ManageTest {
    /**
     * Shop 1 in the server store, re-read on each access; the double bang fails the test if the
     * fixture lacks it.
     */
    private val shop get() = TestApp.server.store.shops[1]!!
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.signIn()
    }

    /**
     * With no page id, no PAGE_ID extra is sent; the first test shows the activity then opens the
     * products page.
     */
    private fun openManage(page: Int? = null): ManageActivity {
        val intent = Intent(ctx, ManageActivity::class.java)
        page?.let { intent.putExtra(ManageActivity.PAGE_ID, it) }
        return Robolectric.buildActivity(ManageActivity::class.java, intent).setup().get()
    }

    private fun ManageActivity.page(): Fragment = supportFragmentManager.findFragmentById(R.id.contentPanel)!!

    /**
     * A RecyclerView creates no row views until it is measured and laid out, so it is given an
     * exact 1080 by 4000 size, tall enough for every row the fixtures produce.
     */
    private fun rows(rv: RecyclerView): RecyclerView {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /**
     * findViewHolderForAdapterPosition is null for a position with no bound row, so the double
     * bang fails the test if the row is missing.
     */
    private fun rowView(rv: RecyclerView, i: Int): View = rows(rv).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Opens the popup through its anchor, takes the newest popup Robolectric recorded and picks
     * the entry whose title matches the string resource; first throws if no entry has that title.
     */
    private fun popupAction(anchor: View, title: Int) {
        anchor.performClick()
        val item = ShadowPopupMenu.getLatestPopupMenu().menu.let { m -> (0 until m.size()).map { m.getItem(it) } }
            .first { it.title == ctx.getString(title) }
        // The menu item's no-argument invoke method is called reflectively to trigger its
        // selection, since the shadow records the menu but no tap is made on it.
        item.javaClass.getMethod("invoke").invoke(item)
    }

    @Test
    fun menuOpensEachPageInlineAndSubscriptionPagesExplainTheDate() {
        val manage = openManage()
        assertTrue(manage.page() is ProductsManageFragment)
        val expected = mapOf(
            R.id.salesperson to SalespersonManageFragment::class.java, R.id.paymentModes to PaymentModesManageFragment::class.java,
            R.id.settings to SettingsFragment::class.java, R.id.printers to PrinterFragment::class.java,
            R.id.about to AboutUsFragment::class.java, R.id.licence to ToBeUpdatedFragment::class.java,
            R.id.pos_scale to NoSubscriptionFragment::class.java, R.id.kot to NoSubscriptionFragment::class.java,
            R.id.products to ProductsManageFragment::class.java
        )
        // Each menu tap replaces the page in contentPanel; products is listed last, so the loop
        // ends back on the first page.
        for ((menu, page) in expected) {
            manage.findViewById<View>(menu).performClick()
            // The fragment transaction is posted to the main looper, so it is run before the page
            // class is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(page, manage.page().javaClass)
        }
        manage.findViewById<View>(R.id.kot).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The expected date goes through DateUtils.getFormattedDate, so the message matches
        // whatever format the app displays.
        val kotDate = DateUtils.getFormattedDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2021-03-31")!!)
        assertEquals("Your KOT subscription has been expired on $kotDate", manage.page().requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
        manage.page().requireView().findViewById<View>(R.id.btAction).performClick()
        assertTrue(shadowOf(manage).nextStartedActivity.dataString!!.startsWith("whatsapp://send"))

        // Closing returns to StartActivity and finishes this activity.
        manage.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_close))
        assertEquals(StartActivity::class.java.name, shadowOf(manage).nextStartedActivity.component!!.className)
        assertTrue(manage.isFinishing)

        // ManageDetailsActivity takes the same PAGE_ID extra, shows that page alone and uses the
        // page's name as the action bar title.
        val details = Robolectric.buildActivity(ManageDetailsActivity::class.java, Intent(ctx, ManageDetailsActivity::class.java).putExtra(ManageActivity.PAGE_ID, R.id.licence)).setup().get()
        assertEquals(ctx.getString(R.string.string_licence_details), details.supportActionBar!!.title)
        assertTrue(details.supportFragmentManager.findFragmentById(R.id.contentPanel) is ToBeUpdatedFragment)
    }

    @Test
    fun productsCategoriesAndItemsOnServerRefreshExportAndTestKot() {
        // Set on the server before the page loads, so the refresh brings the kitchen address to
        // the first category; the KOT test print at the end connects to it.
        shop.categories[0].addProperty("kitchen_ip", "127.0.0.1")
        val manage = openManage(R.id.products)
        val view = manage.page().requireView()
        val categories = view.findViewById<RecyclerView>(R.id.rvCategories)
        view.findViewById<View>(R.id.btRefreshMenu).performClick()
        // The fixture holds two categories and four items; both the list and ItemManager must have
        // them before editing starts.
        TestApp.waitUntil { categories.adapter!!.itemCount == 2 && ItemManager.getItems().size == 4 }

        popupAction(view.findViewById(R.id.btOptionsMenu), R.string.string_create_category)
        val categoryForm = ShadowDialog.getLatestDialog()
        categoryForm.findViewById<EditText>(R.id.etCategoryName).setText("Cakes")
        categoryForm.findViewById<View>(R.id.btSaveCategory).performClick()
        TestApp.waitUntil { !categoryForm.isShowing }
        assertEquals("Cakes", shop.categories.last().get("name").asString)
        // The new category reaches the server, as the last entry, and the list, which grows from 2
        // to 3.
        assertEquals(3, categories.adapter!!.itemCount)

        // Tapping the first category shows its two items and its kitchen IP.
        rowView(categories, 0).performClick()
        val items = view.findViewById<RecyclerView>(R.id.rvItems)
        assertEquals(View.VISIBLE, items.visibility)
        assertEquals(2, items.adapter!!.itemCount)
        assertEquals("127.0.0.1", view.findViewById<TextView>(R.id.tvCategoryKitchenIp).text.toString())

        popupAction(view.findViewById(R.id.btOptionsMenu), R.string.string_create_item)
        val itemForm: Dialog = ShadowDialog.getLatestDialog()
        // The listener is given a ListView wrapping the dropdown's adapter as the parent, so it
        // can read the entry at position 0, the first category, which has server id 1.
        itemForm.findViewById<AutoCompleteTextView>(R.id.etIemCategory).let { it.onItemClickListener.onItemClick(android.widget.ListView(ctx).apply { adapter = it.adapter }, null, 0, 0) }
        itemForm.findViewById<EditText>(R.id.etItemPlu).setText("105")
        itemForm.findViewById<EditText>(R.id.etItemName).setText("Rye Loaf")
        itemForm.findViewById<EditText>(R.id.etPrice).setText("60")
        itemForm.findViewById<RadioButton>(R.id.radioButtonPcs).isChecked = true
        itemForm.findViewById<View>(R.id.btSaveItem).performClick()
        TestApp.waitUntil { !itemForm.isShowing }
        val created = shop.items.last()
        assertEquals("Rye Loaf", created.get("name").asString)
        assertEquals(1, created.get("category").asInt)
        // The item list of category 1 goes from 2 rows to 3, and the local Realm copy below holds
        // the same price.
        assertEquals(3, items.adapter!!.itemCount)
        val id = created.get("id").asInt
        assertEquals(60f, Realm.getDefaultInstance().where(Item::class.java).equalTo("id", id).findFirst()!!.price)

        // The new item is the third row, position 2; a long click opens it in the same form for
        // editing.
        rowView(items, 2).performLongClick()
        val editForm: Dialog = ShadowDialog.getLatestDialog()
        editForm.findViewById<EditText>(R.id.etPrice).setText("65")
        editForm.findViewById<View>(R.id.btSaveItem).performClick()
        TestApp.waitUntil { !editForm.isShowing }
        // The edit is pushed to the same server object that was read as created, so its price
        // reads 65.
        assertEquals(65.0, created.get("price").asDouble, 0.0)

        popupAction(view.findViewById(R.id.btOptionsMenu), R.string.string_export_items)
        assertTrue(File(ctx.getExternalFilesDir(null), "items.csv").readText().contains("Rye Loaf"))
        // A snackbar still showing from before is animated out first, as time passes.
        TestApp.waitUntil { manage.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)?.text == "Share" }
        manage.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The activity started is a chooser; the share intent itself is carried in its
        // EXTRA_INTENT.
        val share = shadowOf(manage).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("items.csv"))

        ServerSocket().use { printer ->
            printer.reuseAddress = true
            printer.bind(java.net.InetSocketAddress("127.0.0.1", 9100))
            var received = ""
            // The ticket, then the cut command, each on its own connection.
            val reader = thread { repeat(2) { printer.accept().use { received += it.getInputStream().readBytes().toString(Charsets.ISO_8859_1) } } }
            view.findViewById<View>(R.id.btTestKot).performClick()
            // join waits at most ten seconds; the assertion then requires the reader to have
            // finished, meaning both connections arrived and closed.
            reader.join(10_000)
            // The ticket is read as ISO-8859-1, which maps each byte to one character, so the
            // plain text checks work whatever other bytes the print holds.
            assertTrue(!reader.isAlive && received.contains("KOT TEST") && received.contains("CATEGORY: Breads"))
        }
    }

    /**
     * The item form reports one missing field per save, in this order: name, category, unit,
     * price. The server keeps four items until all are filled.
     */
    @Test
    fun productFormsCatchMissingFieldsInOrder() {
        val view = openManage(R.id.products).page().requireView()
        popupAction(view.findViewById(R.id.btOptionsMenu), R.string.string_create_category)
        val categoryForm = ShadowDialog.getLatestDialog()
        categoryForm.findViewById<View>(R.id.btSaveCategory).performClick()
        // An empty category name is rejected on the field, and the dialog is cancelled without
        // saving.
        assertEquals(ctx.getString(R.string.string_should_not_be_empty), categoryForm.findViewById<EditText>(R.id.etCategoryName).error)
        categoryForm.findViewById<View>(R.id.btCancel).performClick()

        // The categories are loaded first, since the item form's category dropdown is filled from
        // ItemManager.
        view.findViewById<View>(R.id.btRefreshMenu).performClick()
        TestApp.waitUntil { ItemManager.getCategories().size == 2 }
        popupAction(view.findViewById(R.id.btOptionsMenu), R.string.string_create_item)
        val form: Dialog = ShadowDialog.getLatestDialog()
        val save = form.findViewById<View>(R.id.btSaveItem)
        save.performClick()
        assertEquals(ctx.getString(R.string.string_should_not_be_empty), form.findViewById<EditText>(R.id.etItemName).error)
        form.findViewById<EditText>(R.id.etItemName).setText("Rye Loaf")
        save.performClick()
        assertEquals(ctx.getString(R.string.string_category_should_be_selected), form.findViewById<EditText>(R.id.etIemCategory).error)
        // "Bev" filters the dropdown to Beverages alone, the first entry of the filtered list.
        val category = form.findViewById<AutoCompleteTextView>(R.id.etIemCategory)
        category.setText("Bev")
        // The dropdown filters asynchronously, so the pick waits until one entry is left.
        TestApp.waitUntil { category.adapter.count == 1 }
        category.onItemClickListener.onItemClick(android.widget.ListView(ctx).apply { adapter = category.adapter }, null, 0, 0)
        save.performClick()
        // The unit has no text field, so its error is a separate view that becomes visible.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.error_item_unit).visibility)
        form.findViewById<RadioButton>(R.id.radioButtonKg).isChecked = true
        save.performClick()
        assertEquals(ctx.getString(R.string.string_should_not_be_empty), form.findViewById<EditText>(R.id.etPrice).error)
        assertTrue(form.isShowing)
        // Still the four fixture items: each failed save sent nothing.
        assertEquals(4, shop.items.size)
        form.findViewById<EditText>(R.id.etPrice).setText("30")
        save.performClick()
        TestApp.waitUntil { shop.items.size == 5 }
        // The fifth item belongs to Beverages, which has server id 2.
        assertEquals(2, shop.items.last().get("category").asInt)
    }

    @Test
    fun salespersonsListRefreshSignInAndConsoleLink() {
        val manage = openManage(R.id.salesperson)
        val view = manage.page().requireView()
        val list = view.findViewById<RecyclerView>(R.id.rvSalespersons)
        view.findViewById<View>(R.id.btReloadSalespersons).performClick()
        // The fixture has two salespersons, and a filled list hides the empty view.
        TestApp.waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.layoutEmpty).visibility)
        // A copy of the first salesperson with a new id, name and username is added on the server;
        // the second reload then shows three rows, so the list follows the server on each reload.
        shop.salesPersons.add(shop.salesPersons[0].deepCopy().apply { addProperty("id", 3); addProperty("name", "Devi"); addProperty("username", "devi") })
        view.findViewById<View>(R.id.btReloadSalespersons).performClick()
        TestApp.waitUntil { list.adapter!!.itemCount == 3 }

        // Tapping a salesperson row starts SalespersonLoginActivity.
        rowView(list, 1).performClick()
        val signIn = shadowOf(manage).nextStartedActivity
        assertEquals(SalespersonLoginActivity::class.java.name, signIn.component!!.className)
        view.findViewById<View>(R.id.btSalespersonsWeb).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(manage).nextStartedActivity.action)
    }

    @Test
    fun paymentModesListRefreshAndConsoleLink() {
        val manage = openManage(R.id.paymentModes)
        val view = manage.page().requireView()
        val list = view.findViewById<RecyclerView>(R.id.rvPaymentModes)
        view.findViewById<View>(R.id.btReloadPaymentModes).performClick()
        TestApp.waitUntil { list.adapter!!.itemCount == 3 }
        // The fixture's third payment mode, position 2, is UPI; it is removed on the server and
        // the reload drops the list to two rows.
        assertEquals("UPI", rowView(list, 2).findViewById<TextView>(R.id.tvName).text.toString())
        shop.paymentModes.removeAt(2)
        view.findViewById<View>(R.id.btReloadPaymentModes).performClick()
        TestApp.waitUntil { list.adapter!!.itemCount == 2 }
        view.findViewById<View>(R.id.btPaymentModesWeb).performClick()
        val web = shadowOf(manage).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        // The console link opens a web page over https.
        assertEquals("https", web.data!!.scheme)
    }

    @Test
    fun licencePlaceholderAboutPageAndSupportLinks() {
        val manage = openManage(R.id.licence)
        assertTrue(manage.page() is ToBeUpdatedFragment)
        manage.findViewById<View>(R.id.about).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val about = manage.page().requireView()
        assertEquals(ctx.getString(R.string.organisation_name), about.findViewById<TextView>(R.id.organisationName).text.toString())
        // The app version name shown on the page is compared with a fixed value.
        assertEquals("2.6.31", about.findViewById<TextView>(R.id.appVersionName).text.toString())
        // Each link opens a browser view whose data is exactly the URL from its string resource.
        mapOf(R.id.webUrl to R.string.WELROLIA_WEB_URL, R.id.privacyPolicy to R.string.PRIVACY_POLICY_WEB_URL,
            R.id.refundPolicy to R.string.REFUND_POLICY_WEB_URL, R.id.termsAndCondition to R.string.TERMS_AND_CONDITIONS_WEB_URL
        ).forEach { (link, url) ->
            about.findViewById<View>(link).performClick()
            val opened = shadowOf(manage).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(ctx.getString(url)), opened.data)
        }

        // The session is cleared first so LoginActivity is built signed out, where the purchase
        // and contact buttons are checked.
        UserManager.clearDetailsForLogout()
        val login: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btPurchaseLicence).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).nextStartedActivity.action)
        login.findViewById<View>(R.id.btContactOnWhatsapp).performClick()
        assertTrue(shadowOf(login).nextStartedActivity.dataString!!.startsWith("whatsapp://send"))
    }
}
