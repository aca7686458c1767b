/*
 * Holds the open carts in memory, the cart chosen for billing and its chosen line, and turns a
 * cart into an order. init loads every stored cart that has no order yet as a detached copy.
 * Changes to qty, rate, discount, and adding or removing lines first undo any bill-level discount.
 * Each changed line then goes through saveCartItem, which recomputes its stored payable, saves it
 * and notifies BaseManager listeners; cart totals are sums of those stored payables. Order
 * creation checks for items, stock and printer readiness, then hands the cart to OrderManager; on
 * success the cart leaves the list and an empty cart is selected or created.
 */
package com.welrolia.yescloudbill.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.amountExtendedRound
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.DeletedCartLog
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.OrderItem
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.utils.FirebaseAnalyticsHelper
import com.welrolia.yescloudbill.utils.kot.models.Chair
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.utils.kot.models.Table
import com.welrolia.yescloudbill.views.activities.CartPaymentActivity
import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.dialogs.CustomerDialog
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.where
import java.util.Date

/**
 * Being an object, every screen shares the same carts, selection and keypad state until clear()
 * resets them.
 */
object CartManager : BaseManager() {

    /**
     * Open carts kept in memory; init replaces the whole list, and removeCart only drops entries
     * from it, not from Realm.
     */
    private var mCartList = arrayListOf<Cart>()

    var mKeyMode = 1 // KEY_MODE_QTY, declared further down, cannot be read here yet
    /**
     * Text typed on the keypad for the selected line; it is emptied whenever the selected line or
     * the key mode changes.
     */
    var mKeyboardString = ""

    /**
     * Returns the live list itself, so callers see later adds and removals.
     */
    val activeCarts: ArrayList<Cart> get() = mCartList

    /**
     * Matches by SalesPerson equality against each cart's waiter; carts with no waiter never match
     * a given person.
     */
    fun getCartsByWaiter(salesPerson: SalesPerson): List<Cart> {
        return activeCarts.filter { it.waiter == salesPerson }
    }

    // ===================== CART RELATED =====================

    fun init() {
        // A cart counts as open only while its order field is null; copyFromRealm detaches the
        // copies, so later edits need no transaction but must be saved explicitly.
        val realm = Realm.getDefaultInstance()
        mCartList = realm.copyFromRealm(realm.where<Cart>().isNull("order").findAll()) as ArrayList<Cart>
        // Leaves an empty cart selected, so callers of init can rely on selectedCart being set
        // afterwards.
        autoSelectEmptyCartForInvoicing()
    }

    fun getCart(id: Int): Cart?{
        // Searches only the in-memory list, so a cart stored in Realm but not loaded returns null.
        return mCartList.find { it.id == id }
    }

    fun getCartFromRealm(id: Int): Cart?{
        val realm = Realm.getDefaultInstance()
        // Returns null when no stored cart has this id; otherwise it returns a detached copy,
        // separate from any object in mCartList.
        val cart  = realm.where<Cart>().equalTo("id", id).findFirst() ?: return null
        return realm.copyFromRealm(cart)
    }

    fun addCart(shouldSelect: Boolean = true): Cart {
        val newCart = Cart()
        // Saved before it is listed, so the cart exists in storage from the start.
        newCart.save()
        mCartList.add(newCart)
        if (shouldSelect) setSelectedCart(newCart)
        notifyAllListeners()
        return newCart
    }

    internal fun removeCart(cart: Cart) {
        // Removes the cart from memory only; its stored row is untouched here, and deleteCart
        // removes that separately.
        if (mCartList.size < 1) return

        mCartList.remove(cart)
        autoSelectEmptyCartForInvoicing()
    }

    fun autoSelectEmptyCartForInvoicing() {
        // An empty cart is one with no waiter and no items. When none exists, a new one is created
        // and selected.
        val emptyCart = mCartList.find { it.waiter == null && it.items.isEmpty() }
        // addCart selects by default, so both branches end with an empty cart selected.
        if (emptyCart == null) addCart() else setSelectedCart(emptyCart)
    }

    fun deleteCart(cart: Cart) {
        // The log is written first because it reads the cart's total from its lines' payables.
        createDeletingCartLog(cart)
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // Deletes every stored row with this id, then drops the cart from memory and reselects
            // an empty cart.
            it.where<Cart>().equalTo("id", cart.id).findAll().deleteAllFromRealm()
        }
        realm.close()

        removeCart(cart)
        notifyAllListeners()
    }

    private fun setSelectedCart(cart: Cart) {
        mSelectedCart = cart
        // Selects the cart's first line, or none when the cart is empty, which also clears the
        // keypad text.
        setSelectedItem(cart.items.firstOrNull())
        notifyAllListeners()
    }

    private var mSelectedCart: Cart? = null
    val selectedCart get() = mSelectedCart
    /**
     * The property selectedCart already produces a JVM getter named getSelectedCart, so this
     * function needs another JVM name to avoid a clash.
     */
    @JvmName("selectedCartGetter")
    fun getSelectedCart() = mSelectedCart

    fun getCartItemCount(cart: Cart?): Int {
        // A missing cart counts as zero items.
        if (cart == null) return 0
        return cart.items.size
    }

    fun getCartItemCount(): Int = getCartItemCount(mSelectedCart)

    /**
     * No bounds check: an index outside the list throws.
     */
    fun getCartItem(cart: Cart, index: Int): CartItem = cart.items[index]

    fun getItemDiscountAmount(cartItem: CartItem): Float {
        // Percent discount on the unrounded rate times qty, e.g. rate 50, discount 10, qty 2 gives
        // 50 × 10 / 100 × 2 = 10.
        return cartItem.rate * cartItem.discount / 100 * cartItem.qty
    }

    private fun getItemAmount(cartItem: CartItem): Float {
        // Gross line amount before any discount, e.g. qty 2 × rate 50 = 100, rounded by
        // amountExtendedRound.
        return amountExtendedRound(cartItem.qty * cartItem.rate)
    }

    fun getItemAmountWithDiscount(cartItem: CartItem): Float {
        // Takes the percent discount off the rounded gross and rounds again, e.g. gross 100 at 10%
        // gives 90.
        return  getItemAmount(cartItem)
                .let { amount -> amount - (cartItem.discount * amount / 100) }
                .let { discountedAmount -> amountExtendedRound(discountedAmount) }
    }

    private fun getItemAmountWithDiscountAndTaxes(cartItem: CartItem): Float {
        // Discounted amount plus cess and tax as computed by TaxManager; saveCartItem stores this
        // value as the line's payable.
        return amountExtendedRound(
                getItemAmountWithDiscount(cartItem) + getItemCess(cartItem) + getItemTax(cartItem)
        )
    }

    fun getTotalWithDiscountAndTaxes(): Float = getTotalWithDiscountAndTaxes(mSelectedCart)

    fun getTotalWithDiscountAndTaxes(cart: Cart?): Float {
        if (cart == null) return 0f
        // Sums stored payables rather than recomputing them, so each line must have gone through
        // saveCartItem after its last price-affecting change.
        return amountRound(cart.items.map { item -> item.payable }.sum())
    }

    fun setTotalByDiscount(total: Float){
        val cart = mSelectedCart ?: return

        // The reset runs first so currentTotal is the total without any earlier round-off; the
        // reset stays in place even when the target is rejected.
        resetBillLevelDiscount(cart)

        val currentTotal = getTotalWithDiscountAndTaxes(cart)
        // Only lowers the total: e.g. a current total of 105 with target 100 spreads 5 over the
        // lines, while 0, 105 or 110 leave it as it is.
        if (total > 0f && total < currentTotal) {
            setDiscountForRoundOff(cart, total)
            notifyAllListeners()
        }
    }

    fun getTotalWithDiscount(cart: Cart): Float {
        // Sum of discounted amounts before tax and cess.
        return cart.items.map { item-> getItemAmountWithDiscount(item) }.sum()
    }

    fun getItemTax(cartItem: CartItem): Float {
        return TaxManager.getItemTax(cartItem)
    }

    fun getItemCess(cartItem: CartItem): Float {
        return TaxManager.getItemCess(cartItem)
    }

    fun getTotalTax(cart: Cart): Float {
        return cart.items.map { item-> getItemTax(item) }.sum()
    }

    fun getTotalCess(cart: Cart): Float {
        return cart.items.map { item-> getItemCess(item) }.sum()
    }

    private fun getItemDiscount(cartItem: CartItem): Float {
        // Percent discount on the gross amount plus any bill-level discount, e.g. gross 100 at 10%
        // with bill-level 5 gives 15.
        return getItemAmount(cartItem) * cartItem.discount / 100 +
                cartItem.billLevelDiscount
    }

    fun getTotalDiscount(cart: Cart): Float {
        return cart.items.map { getItemDiscount(it) }.sum()
    }

    fun getTotalBillLevelDiscount(cart: Cart): Float {
        return cart.items.map { it.billLevelDiscount }.sum()
    }

    // ==================== OBJECT ACTIONS ===================

    @Throws(Exception::class)
    fun addToCart(item: Item) {
        // Adds one unit to the selected cart.
        addToCart(item, 1f)
    }

    @Throws(Exception::class)
    fun addToCart(item: Item, qty: Float, selectItem: Boolean = true) {
        // Does nothing when no cart is selected.
        addToCart(mSelectedCart ?: return, item, qty, null, selectItem)
    }

    @Throws(Exception::class)
    fun addToCart(cart: Cart, item: Item, qty: Float, note: String?, selectItem: Boolean) {

        // The event is sent before any checks, so it also fires when the add then fails on stock.
        FirebaseAnalyticsHelper.sendEvent(
                "ADD_TO_CART",
                bundleOf(
                        "item" to item.id,
                        "qty" to qty,
                        "note" to note
                )
        )
        resetBillLevelDiscount(cart)
        // Only the exact value "Add to cart as append" merges into the first existing line of the
        // same item; any other value always starts a new line.
        val cartItem = when (ConfigManager.addToCartOption) {
            "Add to cart as append" -> cart.items.find { it.item?.id == item.id }
            "Add to cart as new item" -> null
            else -> null
        }

        // The stock check covers the qty of every line of the item plus the added qty. It tests
        // only against item.stock.
        if ((ConfigManager.preventNegativeStockBilling != "Allow Negative Stock") && !isStockAvailableForSale(item, getItemQtyInCart(cart, item) + qty))
            // Thrown to the caller; by this point only the bill-level discount reset has changed
            // the cart.
            throw Exception("Stock not available to add")

        val targetItem = if (cartItem == null) {
            // The new line takes its unit rate and tax-inclusive unit rate from TaxManager, and
            // its tax, cess and mrp from the item as it is now.
            val newCartItem = CartItem(
                    item, qty, 0f,
                    item.mrp, TaxManager.getItemUnitRate(item), TaxManager.getItemUnitRateWithTax(item),
                    0f, 0f, item.tax, item.cess, note
            )
            cart.items.add(newCartItem)
            newCartItem
        } else {
            // Merging adds to the qty and overwrites the line's note with the new one, even when
            // that is null.
            cartItem.apply { this.qty = this.qty + qty; notes = note }
        }

        // Computes and stores payable before the cart is saved, so the cart's total includes the
        // new or merged line.
        saveCartItem(targetItem)
        if (selectItem) setSelectedItem(targetItem)
        cart.save()
        // Passing true also asks Listener implementations to scroll the cart list to the bottom.
        notifyAllListeners(true)
    }

    fun removeFromCart(cartItem: CartItem) {
        removeFromCart(mSelectedCart ?: return, cartItem)
    }

    private fun removeFromCart(cart: Cart, cartItem: CartItem) {
        resetBillLevelDiscount(cart)
        cart.items.remove(cartItem)
        cart.save()
        // When the removed line was selected and lines remain, selection moves to the first one.
        if (mSelectedItem == cartItem && cart.items.size > 0) {
            setSelectedItem(cart.items[0])
        }
        notifyAllListeners()
    }

    fun setQty(cartItem: CartItem, qty: Float) {
        setQty(mSelectedCart ?: return, cartItem, qty)
    }

    private fun setQty(cart: Cart, cartItem: CartItem, qty: Float) {
        // Resets first so payable is worked out from the item's base rate and the new qty.
        resetBillLevelDiscount(cart)
        cartItem.qty = qty
        saveCartItem(cartItem)
    }

    fun setItemDiscount(cartItem: CartItem, discount: Float) {
        setItemDiscount(mSelectedCart ?: return, cartItem, discount)
    }

    private fun setItemDiscount(cart: Cart, cartItem: CartItem, discount: Float) {
        resetBillLevelDiscount(cart)
        cartItem.discount = discount
        saveCartItem(cartItem)
    }

    private fun saveCart(cart: Cart) {
        cart.save()
        notifyAllListeners()
    }

    fun setItemRate(cartItem: CartItem, rate: Float) {
        setItemRate(mSelectedCart ?: return, cartItem, rate)
    }

    private fun setItemRate(cart: Cart, cartItem: CartItem, rate: Float) {
        // The reset must come before the new rate, because the reset rewrites the rate of lines
        // that carry a bill-level discount.
        resetBillLevelDiscount(cart)
        cartItem.rate = rate
        saveCartItem(cartItem)
    }

    fun setCartItemNote(cartItem: CartItem?, itemNote: String) {
        if (cartItem == null) return
        cartItem.notes = itemNote
        // A note does not affect the amount, so payable is left as it is.
        saveCartItem(cartItem, resetSummary = false)
    }

    fun setCartItemPrintedQuantity(cartItem: CartItem, quantity: Float) {
        cartItem.kotPrintedQty = quantity
        // Records how much of the line has already gone to a kitchen print; payable is left
        // unchanged.
        saveCartItem(cartItem, resetSummary = false)
    }

    fun saveCartItem(cartItem: CartItem, resetSummary: Boolean = true) {
        // Must run after any change to qty, rate, discount or bill-level discount, or totals built
        // from payable are stale. Each call notifies listeners, so loops over lines notify once
        // per line.
        if (resetSummary) {
            cartItem.payable = getItemAmountWithDiscountAndTaxes(cartItem)
        }
        cartItem.save()
        notifyAllListeners()
    }

    /**
     * With no selected cart nothing happens.
     */
    fun setCustomer(customer: Customer?) { setCustomer(mSelectedCart, customer) }

    fun setCustomer(cart: Cart?, customer: Customer?){
        cart ?: return
        cart.customer = customer
        saveCart(cart)
    }

    fun setKotTable(cart: Cart, table: Table) {
        cart.kotTable = table
        saveCart(cart)
    }

    fun setKotChair(cart: Cart, chair: Chair?) {
        cart.kotChair = chair
        saveCart(cart)
    }

    /**
     * Uses CartItem equality; a null argument matches when no line is selected.
     */
    fun isSelectedItem(cartItem: CartItem?): Boolean = mSelectedItem == cartItem

    var mSelectedItem: CartItem? = null

    fun setSelectedItem(cartItem: CartItem?) {
        // Clears the keypad text so typing starts fresh on the new line.
        mSelectedItem = cartItem
        mKeyboardString = ""
    }

    fun setKeyMode(keyMode: Int) {
        // Values are the KEY_MODE_ constants below; the keypad text restarts in the new mode.
        mKeyMode = keyMode
        mKeyboardString = ""
    }



    fun isSelectedCart(cart: Cart): Boolean = mSelectedCart == cart

    // ===================== ORDER RELATED =====================

    fun createOrderForCurrentCartAfterVerification(context: Context, onComplete: (() -> Unit)? = null) = createOrderAfterVerification(context, mSelectedCart, onComplete)

    /**
     * Does nothing for a null cart; otherwise the first matching case below decides the flow.
     */
    fun createOrderAfterVerification(context: Context, cart: Cart?, onComplete: (() -> Unit)? = null) {
        cart ?: return
        FirebaseAnalyticsHelper.sendEvent(
            "CREATE_ORDER_AFTER_VERIFICATION",
            bundleOf(
                "billNumber" to cart.billNumber,
                "payable" to cart.payable,
                "orderType" to cart.orderType,
                "createdAt" to cart.createdAt.toString()
            )
        )
        // Order of cases: an empty cart is refused; skipping the pay page needs it enabled and
        // full payment not required; otherwise an enabled pay page opens; a WhatsApp invoice
        // without a customer asks for one; otherwise stock is checked and the order made.
        when {
            cart.items.size == 0 -> AlertHelper.toast(context, "No item in cart to create bill")
            ConfigManager.isSkipPayPageOnBill && ConfigManager.isPayPageEnabled && !ConfigManager.isOrderWithFullPaymentOnly -> {
                // Tenders are null here and the order type comes from config rather than the cart;
                // onComplete runs right after this call whatever it returns.
                createOrderForCart(
                    context = context,
                    cart = cart,
                    withDiscount = 0f,
                    withCredit = 0f,
                    tenders = null,
                    orderType = ConfigManager.getSelectedOrderType(),
                    onError = {
                        AlertHelper.toastOnUiThread(context, it)
                    }
                ); onComplete?.invoke()
            }
            // Only the cart id goes into the Intent.
            ConfigManager.isPayPageEnabled -> openPaymentPage(context, cart)
            ConfigManager.printerTypeForInvoice == "Whatsapp" && cart.customer == null -> {
                // The dialog receives onComplete and the cart, so finishing the bill continues
                // from there.
                CustomerDialog(context, cart, true, onComplete).show()
            }
            else -> {
                if(ConfigManager.preventNegativeStockBilling != "Allow Negative Stock") {
                    // Each line's check covers the item's qty over every line, and the first item
                    // short of stock stops the whole bill with a toast.
                    for (item in cart.items) {
                        item.item?.let {
                            if (!isStockAvailableForSale(it, getItemQtyInCart(cart, it))) {
                                AlertHelper.toast(context, "Not enough stock available for '${it.name}'")
                                return
                            }
                        }
                    }
                }
                // onComplete runs only when the order was created.
                if (createOrderForCart(context, cart)) onComplete?.invoke()
            }
        }

    }

    fun openPaymentPage(context: Context, cart: Cart) {
        val cartPage = Intent(context, CartPaymentActivity::class.java)
        cartPage.putExtra("CART_ID", cart.id)
        context.startActivity(cartPage)
    }

    fun openEditCartPage(context: Context, cart: Cart) {
        // Selecting first means the fresh MainActivity opens on this cart.
        setSelectedCart(cart)
        val mainPage = Intent(context, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK starts MainActivity in a cleared task; the calling activity is
        // also finished when context is one.
        mainPage.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(mainPage)
        (context as? Activity)?.finish()
    }

    fun createOrderForCurrentCart(context: Context) = createOrderForCart(context, mSelectedCart)

    fun createOrderForCart(context: Context, cart: Cart?): Boolean {
        cart ?: return false

        val paymentModes = PaymentModesManager.paymentModes
        // One tender for the full total, paid with the first payment mode, or the default mode
        // when the list is null or empty.
        val mode = paymentModes?.firstOrNull() ?: PaymentModesManager.SPECIAL_PAYMENT_MODE_DEFAULT
        val tenders = listOf(
                Tender(mode, getTotalWithDiscountAndTaxes(cart))
        )
        return createOrderForCart(
            context = context,
            cart = cart,
            withDiscount = 0f,
            withCredit = 0f,
            tenders = tenders,
            orderType = cart.orderType ?: ConfigManager.getSelectedOrderType(),
            onError = {
                AlertHelper.toastOnUiThread(context, it)
            }
        )
    }

    fun createOrderForCart(context: Context, cart: Cart, withDiscount: Float, withCredit: Float, tenders: List<Tender>?, orderType: String, onSuccess: (() -> Unit)? = null, onError: ((String) -> Unit)? = null): Boolean {
        // Checks items and printer readiness before a bill number is requested.
        if (cart.items.size <= 0) {
            AlertHelper.toast(context, "No items in cart"); return false
        }

        if (!BasePrinterManager.isPrinterReadyForInvoice(context)) {
            AlertHelper.toast(context, "Printer not connected to generate bill"); return false
        }

        // Returns whatever OrderManager reports. Only on success is the cart dropped from memory
        // and an empty one selected, then sales sync is queued and onSuccess runs; errors go to
        // onError.
        val result = OrderManager.createOrderInLocal(
                context,
                billNumberPrefix = ConfigManager.billNumberPrefix,
                billNumber = ConfigManager.getNextBillNumber(),
                machineNumber = Const.MACHINE_NUMBER,
                cart = cart,
                withDiscount = withDiscount,
                withCredit = withCredit,
                tenders = tenders,
                orderType = orderType,
                onSuccess = {
                    removeCart(cart)
                    OrderManager.enqueueSalesSyncToServer(context)
                    onSuccess?.invoke()
                }
        ) { error ->
            onError?.invoke(error)
        }
        return result
    }

    // ========================= TOKEN NUMBER RELATED ==============================

    fun isTokenNumberEnabled(): Boolean = SharedPrefManager.get("token_status", false)

    /**
     * Returns null while tokens are off, without touching the counter.
     */
    fun getNextTokenNumber(): String? {
        if (!isTokenNumberEnabled()) return null

        val prefix = SharedPrefManager.getString("token_number_prefix_2", "")
        // Counter starts at 1 when unset; each call stores the next value, e.g. prefix "T" and 7
        // return "T7" and store 8.
        val next = SharedPrefManager.getInt("token_number_next", 1)

        SharedPrefManager.store("token_number_next", next + 1)
        return "$prefix$next"
    }

    fun updateOrderType(cart: Cart, orderType: String) {
        // The field is set inside the transaction and insertOrUpdate writes the cart back; use
        // closes the Realm afterwards.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                cart.orderType = orderType
                it.insertOrUpdate(cart)
            }
        }
    }

    /**
     * Builds an Order for a kitchen print without saving it. Its lines are only cartItems, but its
     * discount, tax, cess and total cover the whole cart; missing item price, name or unit become
     * 0 or empty.
     */
    fun createDummyOrderForKot(cart: Cart, cartItems: List<CartItem>): Order {

        val orderItems = RealmList<OrderItem>().apply {
            cartItems.forEach { item ->
                add(
                    OrderItem(
                        item.id,
                        item.qty,
                        item.rate,
                        item.item?.price ?:0f,
                        item.mrp,
                        item.discount,
                        getItemDiscountAmount(item),
                        item.payable,
                        getItemTax(item),
                        item.tax,
                        getItemCess(item),
                        item.item?.name ?: "",
                        item.item?.unit ?: "",
                        item.notes
                    )
                )
            }
        }
        return Order(
                "-", 0, -1,
                0, cart,
                Date(), getTotalDiscount(cart), getTotalTax(cart), getTotalCess(cart), getTotalWithDiscountAndTaxes(cart), 0f, 0f,
                Order.ServerSyncStatus.PENDING, null, null, null,
                cart.customer, null, orderItems
                ,null, 0f, cart.orderType
        )
    }

    /** The qty of the item over every line of the cart. */
    private fun getItemQtyInCart(cart: Cart, item: Item): Float =
        cart.items.filter { it.item?.id == item.id }.map { it.qty }.sum()

    /**
     * Stock minus the asked quantity must not go below zero, e.g. stock 5 allows 5 but not 6.
     */
    private fun isStockAvailableForSale(item: Item, quantity: Float): Boolean {
        val newStock = item.stock - quantity
        return newStock >= 0f
    }

    /**
     * Walks lines from highest tax down, rechecking the cart total after each one, and stops once
     * it is at or below the target. A line the remaining excess fully covers drops to rate 0, with
     * its discounted amount recorded as bill-level discount. Otherwise the line's total is cut by
     * the excess and the rate refitted. Lines with no item are skipped.
     */
    private fun setDiscountForRoundOff(cart: Cart, total: Float) {
        resetBillLevelDiscount(cart)

        val items = cart.items.sortedByDescending { it.tax }
        for(cartItem in items) {
            val item = cartItem.item ?: continue
            val currentTotal = getTotalWithDiscountAndTaxes(cart)
            if(currentTotal <= total) break

            val amount = getItemAmountWithDiscountAndTaxes(cartItem)
            val remainingToDiscount = currentTotal - total
            if(remainingToDiscount >= amount) {
                val currentAmount = getItemAmountWithDiscount(cartItem)
                cartItem.billLevelDiscount = currentAmount
                cartItem.rate = 0f
                saveCartItem(cartItem)
            } else {
                // This is the line's new total, e.g. amount 60 and excess 5 give 55.
                val amountToBeReduced = amount - remainingToDiscount

                // Undoes qty and the percent discount to get a pre-discount unit amount, e.g. 55
                // over qty 2 at 10% gives 55 / 2 / 0.9 ≈ 30.56.
                val newAmount = amountToBeReduced / cartItem.qty / (1f - cartItem.discount / 100f)
                val taxMode = if(TaxManager.taxPreference == TaxManager.TAX_PREF_NO_TAX) TaxManager.TAX_PREF_NO_TAX else TaxManager.TAX_PREF_INCLUDING
                // Without a tax preference the amount stays tax-free; otherwise it is read as
                // tax-inclusive and converted to a unit rate.
                cartItem.rate = TaxManager.getItemUnitRate(taxMode, newAmount, item.tax, item.cess)
                cartItem.billLevelDiscount = remainingToDiscount
                saveCartItem(cartItem)
            }

        }

    }

    /**
     * Groups lines by tax rate and takes the discount from the highest-tax group first, whole
     * groups until the balance is used up. Within a group every line gets the same percent, e.g.
     * 30 against a group worth 200 is 15%, so a line worth 100 gets 15 and keeps 85. A line with
     * no item ends the method at once, leaving groups already handled changed.
     */
    fun spreadAndSetBillLevelDiscount(cart: Cart, discount: Float) {
        resetBillLevelDiscount(cart)
        // Keys are the exact Float tax values, so only equal rates share a group.
        val lists = mutableMapOf<Float, MutableList<CartItem>>()
        cart.items.forEach { item ->
            val existingList = lists[item.tax]
            if(existingList == null)
                lists[item.tax] = mutableListOf(item)
            else
                existingList.add(item)
        }

        val sortedList = lists.toSortedMap(compareByDescending { it })

        var balance = discount
        for ((_, cartItems) in sortedList){
            var amount = 0f
            for (cartItem in cartItems) {
                cartItem.item?.let {
                    // Rate goes back to the item price so the group amount is measured before any
                    // earlier reduction.
                    cartItem.rate = it.price
                    amount += getItemAmountWithDiscount(cartItem)
                } ?: return
            }

            // The group is discounted fully when the balance covers it, else by the balance's
            // share of it.
            val percent = if(balance >= amount) 100f else (balance / amount) * 100f

            var discountApplied = 0f
            for (cartItem in cartItems){
                cartItem.item?.let {
                    cartItem.rate = it.price
                    val itemAmount = getItemAmountWithDiscount(cartItem)
                    cartItem.billLevelDiscount = (percent * itemAmount)  / 100f
                    discountApplied += cartItem.billLevelDiscount
                    // New per-unit amount after the percent cut, converted by TaxManager into the
                    // stored rate.
                    val newAmount = getItemAmount(cartItem) * (100f - percent) / 100f / cartItem.qty
                    cartItem.rate = TaxManager.getItemUnitRate(newAmount, it.tax, it.cess)
                    saveCartItem(cartItem)
                } ?: return
            }
            balance -= discountApplied
            if(balance <= 0f) break
        }

    }

    private fun resetBillLevelDiscount(cart: Cart) {
        // Only lines carrying a bill-level discount are touched; their rate returns to the item's
        // unit rate from TaxManager, which replaces any rate set by hand.
        val cartItems = cart.items.filter { it.billLevelDiscount != 0f }
        for(cartItem in cartItems) {
            cartItem.item?.let {
                cartItem.rate = TaxManager.getItemUnitRate(it)
            }
            // Lines without an item keep their rate but still lose the discount, and saving
            // recomputes payable.
            cartItem.billLevelDiscount = 0f
            saveCartItem(cartItem)
        }
    }

    // =================== Deleted Carts Handling =====================

    private fun createDeletingCartLog(cart: Cart) {
        // Records the cart id, its creation time, the current shift, the deletion time and the
        // cart total.
        DeletedCartLog(
                cart.id,
                cart.createdAt,
                ShiftManager.getCurrentShift(),
                Date(),
                getTotalWithDiscountAndTaxes(cart)
        ).save()
    }

    fun getTotalPayableForDeletedCarts(logs: List<DeletedCartLog>?): Float {
        // A null list counts as 0.
        return logs?.map { it.payable }?.sum() ?: 0f
    }

    fun getDeletedCartLogs(shift: Shift?): List<DeletedCartLog>? {
        // No shift gives null; otherwise detached copies of that shift's logs.
        shift ?: return null
        val realm = Realm.getDefaultInstance()
        val query = realm.where<DeletedCartLog>().equalTo("shift.id", shift.id).findAll()
        return realm.copyFromRealm(query)
    }

    private fun deleteAllDeletedCartLogs() {
        // Removes logs of every shift, not just the current one.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where<DeletedCartLog>().findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

    // ========================== OTHER RELATED STUFF ===================================

    fun clear() {
        // Resets memory only, apart from the deleted-cart logs; stored carts stay, and nothing is
        // selected until init or addCart runs.
        mKeyMode = KEY_MODE_QTY
        mCartList.clear()
        mSelectedCart = null
        mSelectedItem = null
        mKeyboardString = ""
        deleteAllDeletedCartLogs()
    }

    /**
     * After the base notification, listeners that implement CartManager.Listener are also asked to
     * scroll when requested; other listeners only get the base call.
     */
    private fun notifyAllListeners(requestScrollDown: Boolean) {
        super.notifyAllListeners()

        if (requestScrollDown) {
            listeners.forEach {
                if (it is Listener) it.scrollCartToDownRequest(this)
            }
        }
    }

    // ==================== OBJECT TYPES =======================

    const val KEY_MODE_QTY = 1
    /**
     * Values for mKeyMode, set through setKeyMode; mode 1 (qty) is the start value and the one
     * clear() restores.
     */
    const val KEY_MODE_DISCOUNT = 2
    const val KEY_MODE_PRICE = 3
    const val KEY_MODE_ROUND_OFF = 4

    // ==================== LISTENERS ===================

    interface Listener : BaseManager.Listener {
        /**
         * Called after addToCart adds or merges a line; sender is this manager.
         */
        fun scrollCartToDownRequest(sender: BaseManager)
    }

}
