/*
 * Tests building and holding carts on MainActivity at a landscape tablet size. Each test starts
 * from openSellingScreen, which grants subscriptions, signs in, initialises the item, cart and
 * shift managers, fetches settings and starts a shift. It opens the screen once the first item row
 * shows. Views are found by the text they show: row walks up from a shown TextView to the
 * RecyclerView child that holds it, and tap clicks that child. Assertions read the selected cart
 * through CartManager, Realm and toasts, and every activity opened is kept so that tearDown can
 * pause, stop and destroy it.
 */
package com.welrolia.yescloudbill.views.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.google.zxing.integration.android.IntentIntegrator
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.DeletedCartLog
import com.welrolia.yescloudbill.views.dialogs.CartDetailDialog
import com.welrolia.yescloudbill.views.dialogs.CartItemDetailDialog
import com.welrolia.yescloudbill.views.dialogs.CustomerDialog
import com.welrolia.yescloudbill.views.dialogs.ItemQtyDialog
import com.welrolia.yescloudbill.views.dialogs.ListItemsDialog
import io.realm.Realm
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Building a cart on the selling screen (MainActivity) and holding carts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land") // a counter tablet: the item grid, the cart list and its keypad side by side
class SellingScreenTest {
    /**
     * Controllers for each activity a test opened, ended in tearDown so that none carries over
     * into the next test.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private lateinit var main: MainActivity
    private val shop get() = TestApp.server.store.shops[1]!!

    @Before
    fun setUp() {
        TestApp.reset()
        // These settings live in the managers' memory past a logout: back to what a fresh start reads.
        ConfigManager.addToCartOption = "Add to cart as append"
        ConfigManager.preventNegativeStockBilling = "Allow Negative Stock"
        ConfigManager.selectedOrderType = ""
        ConfigManager.orderTypesEnabled = listOf("DINE IN", "TAKE AWAY")
    }

    @After
    fun tearDown() = opened.forEach { it.pause().stop().destroy() }

    /**
     * The state the app keeps once StartActivity has run after a terminal attach (managers
     * initialised, settings fetched) and a shift is started, then the screen MainActivity shows.
     */
    private fun openSellingScreen(): MainActivity {
        // Subscriptions go in before sign-in; the item, cart and shift managers are then
        // initialised before the settings fetch and the shift start.
        TestApp.grantSubscriptions()
        TestApp.signIn()
        val app = RuntimeEnvironment.getApplication()
        ItemManager.init(app)
        CartManager.init()
        ShiftManager.init()
        ConfigManager.currencySymbol = "" // the value an earlier test left marks nothing as fetched
        ConfigManager.fetchSettingsFromServer(app)
        ShiftManager.startShift(app, "Morning", null)
        // Both must hold: the fetched currency symbol and the item manager's two categories.
        TestApp.waitUntil { ConfigManager.currencySymbol == "Rs" && ItemManager.getCategories().size == 2 }
        main = open(MainActivity::class.java)
        // Milk Bread showing in the grid means the first page is bound and taps can land on it.
        TestApp.waitUntil { row(main.findViewById(R.id.vpItemsList), "Milk Bread") != null }
        return main
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get()

    /**
     * Walks depth-first over the whole tree under v, yielding each parent before its children.
     */
    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** The list row (a direct child of a RecyclerView) under [root] that shows [text]. */
    private fun row(root: View, text: String): View? =
        views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
            ?.let { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }

    /**
     * Throws a null-pointer error when no shown row has exactly that text.
     */
    private fun tap(root: View, text: String) {
        row(root, text)!!.performClick()
        TestApp.waitUntil { true }
    }

    private fun click(root: View, vararg ids: Int) = ids.forEach { root.findViewById<View>(it).performClick() }

    private fun Dialog.root() = window!!.decorView
    private val keypad get() = main.findViewById<View>(R.id.fragmentCartControl)
    private val grid get() = main.findViewById<View>(R.id.vpItemsList)
    /**
     * Throws if no cart is selected. It is read again on each use, so it follows CartManager's
     * current selection.
     */
    private val cart get() = CartManager.getSelectedCart()!!
    /**
     * The selected cart's lines as name-to-quantity pairs, in cart order.
     */
    private fun lines() = cart.items.map { it.item!!.name to it.qty }

    /** A hardware scanner types the code as key presses. */
    private fun scan(code: String) {
        // Turns each char into the key events a virtual keyboard would send and drops key-ups and
        // left-shift presses. The rest go to MainActivity.onKeyDown one by one, as a scanner burst
        // would.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())
            .filter { it.action == KeyEvent.ACTION_DOWN && it.keyCode != KeyEvent.KEYCODE_SHIFT_LEFT }
            .forEach { main.onKeyDown(it.keyCode, it) }
    }

    @Test
    fun tappingItemsOfACategoryAddsThemToTheCart() {
        // items[3] is made unavailable before the fetch, so it is missing from its category page.
        shop.items[3].addProperty("is_available", false)
        openSellingScreen()
        // Page 1 of the pager is the second category.
        main.findViewById<ViewPager2>(R.id.vpItemsList).currentItem = 1
        TestApp.waitUntil { row(grid, "Masala Tea") != null }
        assertNull(row(grid, "Cold Coffee")) // not for sale
        tap(grid, "Masala Tea")
        tap(grid, "Masala Tea")
        // With the append option, two taps make one line of 2. The summary counts lines, not
        // units, and 2 at 15 give Rs 30.00.
        assertEquals(listOf("Masala Tea" to 2f), lines())
        assertEquals(main.getString(R.string.cart_quantity_summary, 1), main.findViewById<TextView>(R.id.tvItemsInCart).text.toString())
        assertEquals(main.getString(R.string.amount_with_currency, "Rs", "30.00"), main.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
    }

    @Test
    fun quantityPopupStockCheckAndNewLineSetting() {
        shop.settings.addProperty("advanced_quantity_control", true)
        ConfigManager.preventNegativeStockBilling = "Prevent Negative Stock"
        openSellingScreen()
        tap(grid, "Garlic Bun")
        var dialog = ShadowDialog.getLatestDialog() as ItemQtyDialog
        click(dialog.root(), R.id.bt2, R.id.bt5, R.id.btSaveQty)
        // 25 of a stock of 20: refused, and the dialog stays open for another quantity
        assertEquals("Stock not available to add", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // btDelete takes the last digit off 25, leaving 2, and .5 then makes 2.5. That fits within
        // the stock and closes the dialog.
        click(dialog.root(), R.id.btDelete, R.id.btDot, R.id.bt5, R.id.btSaveQty)
        assertEquals(listOf("Garlic Bun" to 2.5f), lines())
        assertTrue(!dialog.isShowing)

        // With the popup turned off and the new-item option on, a tap adds a separate line of 1.
        SharedPrefManager.store("qty_popup_status", false)
        ConfigManager.addToCartOption = "Add to cart as new item"
        tap(grid, "Garlic Bun")
        assertEquals(listOf("Garlic Bun" to 2.5f, "Garlic Bun" to 1f), lines())
    }

    @Test
    fun searchFindsItemsByNamePluOrBarcode() {
        openSellingScreen()
        click(main.window.decorView, R.id.btSearch)
        TestApp.waitUntil { main.findViewById<View?>(R.id.etSearch) != null }
        val list = main.findViewById<RecyclerView>(R.id.list)
        val search = main.findViewById<EditText>(R.id.etSearch)
        // Searches by name, then by PLU, then by barcode, and each search matches one item.
        search.setText("bun")
        assertEquals(1, list.adapter!!.itemCount)
        search.setText("103")
        assertEquals(1, list.adapter!!.itemCount)
        search.setText("8900000000011")
        TestApp.waitUntil { row(list, "Milk Bread") != null }
        tap(list, "Milk Bread")
        assertEquals(listOf("Milk Bread" to 1f), lines())
        click(main.window.decorView, R.id.btClose)
        // Closing the search hides the overlay it opened in.
        assertEquals(View.GONE, main.findViewById<View>(R.id.flContentOverlay).visibility)
    }

    @Test
    fun scannerBurstsAddTheItemOfABarcodeOrAWeightLabel() {
        openSellingScreen()
        // A plain barcode adds its item with a quantity of 1.
        scan("8900000000028")
        TestApp.waitUntil { lines().isNotEmpty() }
        // a weight label: PLU 0101 (Milk Bread), 02 kg 500 g
        scan("\$010102500\$")
        TestApp.waitUntil { lines().size == 2 }
        assertEquals(listOf("Garlic Bun" to 1f, "Milk Bread" to 2.5f), lines())
    }

    @Test
    fun aBarcodeOfSeveralItemsOpensTheirListToPickFrom() {
        // A copy of item 0 with id 5 and its own name keeps item 0's barcode, so that code now
        // matches two items.
        shop.items.add(shop.items[0].deepCopy().apply { addProperty("id", 5); addProperty("name", "Milk Bread Large") })
        openSellingScreen()
        scan("8900000000011")
        TestApp.waitUntil { ShadowDialog.getLatestDialog() is ListItemsDialog }
        val dialog = ShadowDialog.getLatestDialog()
        TestApp.waitUntil { row(dialog.root(), "Milk Bread Large") != null }
        tap(dialog.root(), "Milk Bread Large")
        // Picking from the list adds that item alone and closes the dialog.
        assertEquals(listOf("Milk Bread Large" to 1f), lines())
        assertTrue(!dialog.isShowing)
    }

    private fun cameraScan(result: String) {
        click(main.window.decorView, R.id.btScan)
        // The scan is requested from another app through a started-for-result intent. Its result
        // is fed back with RESULT_OK and the code in SCAN_RESULT.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.action)
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", result))
    }

    @Test
    fun cameraScanIsAskedOfTheScannerAppAndItsResultAddsTheItem() {
        openSellingScreen()
        cameraScan("8900000000035")
        cameraScan("\$010102500\$")
        assertEquals(listOf("Masala Tea" to 1f, "Milk Bread" to 2.5f), lines())
    }

    @Test
    fun orderTypeButtonsOfferTheShopsTypesAndKeepTheChosenOne() {
        // The lower-case names in the shop's settings decide which order-type buttons show.
        shop.settings.addProperty("order_types", "dine in,delivery")
        openSellingScreen()
        val shown = listOf(R.id.btDineIn, R.id.btTakeAway, R.id.btDelivery, R.id.btOnline)
            .map { main.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, false, true, false), shown)
        click(main.window.decorView, R.id.btDelivery)
        // The choice is kept upper-case in ConfigManager and in shared preferences, and its button
        // text takes colorPrimary.
        assertEquals("DELIVERY", ConfigManager.getSelectedOrderType())
        assertEquals("DELIVERY", SharedPrefManager.getString("order_type", ""))
        assertEquals(main.getColor(R.color.colorPrimary), main.findViewById<TextView>(R.id.btDelivery).currentTextColor)
    }

    @Test
    fun keypadSetsPriceQuantityAndDiscountOfTheSelectedLine() {
        openSellingScreen() // the shop's prices include tax
        tap(grid, "Milk Bread")
        // Price 50 on the selected line gives 50, quantity 3 gives 150, and a 10 % discount gives
        // 150 × 0.9 = 135.
        click(keypad, R.id.btPrice, R.id.bt5, R.id.bt0)
        assertEquals(50f, CartManager.getTotalWithDiscountAndTaxes(), 0.01f)
        click(keypad, R.id.btQty, R.id.bt3)
        assertEquals(150f, CartManager.getTotalWithDiscountAndTaxes(), 0.01f)
        click(keypad, R.id.btDisc, R.id.bt1, R.id.bt0)
        assertEquals(10f, cart.items[0].discount)
        assertEquals(135f, CartManager.getTotalWithDiscountAndTaxes(), 0.01f)
        TestApp.waitUntil { true }
        assertEquals(main.getString(R.string.amount_with_currency, "Rs", "135.00"), main.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
        // emptied quantity, then one more back: the line goes
        click(keypad, R.id.btQty, R.id.btBackspace, R.id.btBackspace)
        assertEquals(emptyList<Pair<String, Float>>(), lines())
    }

    @Test
    fun roundOffBringsTheTotalDownToTheTypedAmount() {
        openSellingScreen()
        // Three taps append to one line of 3 at 40, which is 120.
        repeat(3) { tap(grid, "Milk Bread") }
        click(keypad, R.id.btDisc, R.id.bt1, R.id.bt0)
        click(keypad, R.id.btRoundOff, R.id.bt1, R.id.bt0, R.id.bt0)
        // 120 less the line's 10 % is 108; rounding off takes the 8 over the line discount.
        assertEquals(100f, CartManager.getTotalWithDiscountAndTaxes(), 0.01f)
        assertEquals(8f, CartManager.getTotalBillLevelDiscount(cart), 0.01f)
    }

    @Test
    fun taxExcludedFromPricesIsAddedWithCessOnTop() {
        // Prices are treated as excluding tax, and item 0 gets a cess of 2 %, which is 0.80 on 40.
        shop.settings.addProperty("tax_preference", "Excluding Tax")
        shop.items[0].addProperty("cess", 2)
        openSellingScreen()
        tap(grid, "Milk Bread")
        // 40 + cess 0.80 + 5 % tax on 40.80 = 2.04
        assertEquals(42.84f, CartManager.getTotalWithDiscountAndTaxes(), 0.001f)
        val list = main.findViewById<RecyclerView>(R.id.rvCartItems)
        TestApp.waitUntil { views(list).any { it.id == R.id.taxTV && (it as TextView).text.toString() == "2.04" } }
        // The cart row shows the tax and the cess as separate figures.
        assertEquals("0.80", views(list).first { it.id == R.id.cessTV }.let { (it as TextView).text.toString() })
    }

    @Test
    fun longPressOnACartLineWritesItsNote() {
        openSellingScreen()
        tap(grid, "Milk Bread")
        val list = main.findViewById<RecyclerView>(R.id.rvCartItems)
        TestApp.waitUntil { row(list, "Milk Bread") != null }
        // A long press on the cart row opens the line's detail dialog.
        row(list, "Milk Bread")!!.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as CartItemDetailDialog
        click(dialog.root(), R.id.labelSpicy, R.id.labelSugarLess, R.id.btCreate)
        // The labels are joined in the order they were clicked, separated by a comma and a space.
        assertEquals("Spicy, Sugar Less", cart.items[0].notes)
        TestApp.waitUntil { views(list).any { it.id == R.id.tvItemNote && (it as TextView).text.toString() == "Spicy, Sugar Less" && it.isShown } }
    }

    @Test
    fun aCustomerPickedByNameOrFoundByMobileIsPutOnTheCart() {
        openSellingScreen()
        CustomerManager.loadCustomersFromServer(main)
        TestApp.waitUntil { CustomerManager.getCustomers(Realm.getDefaultInstance()).isNotEmpty() }
        // Two saved customers share the first name typed below, so the name field suggests both.
        CustomerManager.saveCustomer(Customer("9811100001", "Anil Kumar", ""))
        CustomerManager.saveCustomer(Customer("9811100002", "Anil Menon", ""))
        click(main.window.decorView, R.id.btCustomer)
        var dialog = ShadowDialog.getLatestDialog() as CustomerDialog
        val name = dialog.findViewById<AutoCompleteTextView>(R.id.etName)
        name.setText("Anil")
        assertEquals(2, name.adapter.count)
        // Picking suggestion 1 fills in the second customer's mobile, and btAction puts that
        // customer on the cart.
        name.onItemClickListener.onItemClick(null, null, 1, 1)
        assertEquals("9811100002", dialog.findViewById<EditText>(R.id.etMobileNo).text.toString())
        click(dialog.root(), R.id.btAction)
        assertEquals("Anil Menon", cart.customer?.name)

        click(main.window.decorView, R.id.btCustomer)
        dialog = ShadowDialog.getLatestDialog() as CustomerDialog
        // A stored mobile fills in the name from the stored customer. The choice is also written
        // to the cart in Realm.
        dialog.findViewById<EditText>(R.id.etMobileNo).setText("9800000001")
        assertEquals("Lakshmi Iyer", dialog.findViewById<EditText>(R.id.etName).text.toString())
        click(dialog.root(), R.id.btAction)
        assertEquals(1, cart.customer?.id)
        assertEquals("Lakshmi Iyer", CartManager.getCartFromRealm(cart.id)?.customer?.name)
    }

    @Test
    fun aNewCustomerTypedInIsSavedAndPutOnTheCart() {
        openSellingScreen()
        click(main.window.decorView, R.id.btCustomer)
        val dialog = ShadowDialog.getLatestDialog() as CustomerDialog
        dialog.findViewById<EditText>(R.id.etMobileNo).setText("9811112222")
        dialog.findViewById<EditText>(R.id.etName).setText("Ravi")
        click(dialog.root(), R.id.btAction)
        // A mobile and name not stored yet are saved as a new customer and put on the cart.
        assertEquals("Ravi", CustomerManager.getCustomer(Realm.getDefaultInstance(), "9811112222")?.name)
        assertEquals("9811112222", cart.customer?.mobile)
        // Another person's new mobile and name typed over the cart's customer: a new customer, and Ravi's stays.
        click(main.window.decorView, R.id.btCustomer)
        val next = ShadowDialog.getLatestDialog() as CustomerDialog
        next.findViewById<EditText>(R.id.etMobileNo).setText("9811113333")
        next.findViewById<EditText>(R.id.etName).setText("Sita")
        click(next.root(), R.id.btAction)
        val ravi = CustomerManager.getCustomer(Realm.getDefaultInstance(), "9811112222")!!
        assertEquals("Ravi", ravi.name)
        assertTrue(CustomerManager.getCustomer(Realm.getDefaultInstance(), "9811113333")!!.id != ravi.id)
        assertEquals("Sita", cart.customer?.name)
    }

    private fun openActiveCarts(): RecyclerView {
        click(main.window.decorView, R.id.btActiveCarts)
        val carts = open(ActiveCartsActivity::class.java, shadowOf(main).nextStartedActivity)
        // Waits until the list has bound its tiles.
        return carts.findViewById<RecyclerView>(R.id.rvActiveCarts).also { rv -> TestApp.waitUntil { rv.childCount > 0 } }
    }

    @Test
    fun aHeldCartIsReopenedFromTheActiveCartsAfterANewOneWasStarted() {
        openSellingScreen()
        tap(grid, "Milk Bread")
        val held = cart
        var list = openActiveCarts()
        // the last tile starts a new cart and returns to the selling screen
        list.getChildAt(list.childCount - 1).performClick()
        // The tile starts MainActivity from the active carts screen, and an empty new cart is now
        // selected.
        val next = shadowOf(list.context as Activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(cart != held && cart.items.isEmpty())
        // The screen is rebuilt from that intent, so the second openActiveCarts runs from it.
        main = open(MainActivity::class.java, next)

        list = openActiveCarts()
        // The tile text, trailing spaces included, must match exactly; clicking its layout opens a
        // CartDetailDialog.
        row(list, "1  Milk Bread x 1.0       ")!!.findViewById<View>(R.id.layoutActiveCartItem).performClick()
        val dialog = ShadowDialog.getLatestDialog() as CartDetailDialog
        // btEditCart selects the held cart again, with its line.
        click(dialog.root(), R.id.btEditCart)
        assertEquals(held, cart)
        assertEquals(listOf("Milk Bread" to 1f), lines())
    }

    @Test
    fun billingAHeldCartOpensThePaymentPageOfThatCart() {
        openSellingScreen()
        tap(grid, "Milk Bread")
        val list = openActiveCarts()
        row(list, "1  Milk Bread x 1.0       ")!!.findViewById<View>(R.id.layoutActiveCartItem).performClick()
        click(ShadowDialog.getLatestDialog().root(), R.id.btPay)
        val page = shadowOf(list.context as Activity).nextStartedActivity
        assertEquals(CartPaymentActivity::class.java.name, page.component?.className)
        // The pay page is started for that cart, whose id is passed in CART_ID.
        assertEquals(cart.id, page.getIntExtra("CART_ID", 0))
    }

    @Test
    fun deletingAHeldCartLogsItsTotalForTheShift() {
        openSellingScreen()
        tap(grid, "Milk Bread")
        val held = cart
        val list = openActiveCarts()
        row(list, "1  Milk Bread x 1.0       ")!!.findViewById<View>(R.id.layoutActiveCartItem).performClick()
        click(ShadowDialog.getLatestDialog().root(), R.id.btDeleteCart)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.waitUntil { true }
        assertTrue(Realm.getDefaultInstance().where(Cart::class.java).findAll().all { it.items.isEmpty() })
        val log = CartManager.getDeletedCartLogs(ShiftManager.getCurrentShift())!!.single()
        assertEquals(held.id, log.cartId)
        assertEquals(40f, log.payable)
    }

    @Test
    fun withTokensOnEachNewCartTakesTheNextToken() {
        // Tokens are turned on in shared preferences, with the prefix T, before the screen opens.
        SharedPrefManager.store("token_status", true)
        SharedPrefManager.storeString("token_number_prefix_2", "T")
        openSellingScreen()
        val first = cart.tokenNumber
        tap(grid, "Milk Bread")
        val list = openActiveCarts()
        list.getChildAt(list.childCount - 1).performClick()
        // The first cart got T1, and the new cart from the last tile got T2.
        assertEquals(listOf("T1", "T2"), listOf(first, cart.tokenNumber))
    }
}
