/*
 * Shows a cart's line items in a RecyclerView, followed by one footer row with the totals and the
 * sale details. The fragment takes its cart from a host context that implements GetCartAdapter
 * when the view is inflated. Otherwise it falls back to CartManager.selectedCart each time it
 * needs a cart. It listens to CartManager only between onStart and onStop, and each change either
 * switches to the empty-list text or pushes the cart into the adapter. The adapter does not cache
 * counts, items or totals: it asks CartManager for them on every bind, and a tap on a row updates
 * CartManager's selected item before the list is redrawn.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.readableFormat
import com.welrolia.yescloudbill.utils.GetCartAdapter
import com.welrolia.yescloudbill.views.dialogs.CartItemDetailDialog
import com.welrolia.yescloudbill.weightFormat
import org.jetbrains.anko.runOnUiThread

class CartDetailsFragment : Fragment(), CartManager.Listener {

    private lateinit var mView: View
    /**
     * Stays null when the host does not supply a cart, so the code below reads
     * CartManager.selectedCart at each use instead.
     */
    private var mCart: Cart? = null
    /**
     * Set only once setUpCartList has found a cart, which is why dataChanged checks isInitialized
     * before using it.
     */
    private lateinit var mCartItemsAdapter: CartItemsListAdapter

    companion object {
        /**
         * The footer view type is given to the position that equals the item count, so it always
         * comes right after the last item.
         */
        private const val VIEW_TYPE_FOOTER = 1
        private const val VIEW_TYPE_ITEM = 2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_cart_details, container, false)
        (context as? GetCartAdapter)?.let {
            // Clears any earlier selection so that no row starts out highlighted; this happens
            // only when the host supplies the cart.
            mCart = it.getCart()
            CartManager.setSelectedItem(null)
        }
        setupView()
        return mView
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeListener in onStop, so dataChanged and scroll requests arrive only
        // while the fragment is started.
        CartManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        CartManager.removeListener(this)
    }

    private fun setupView() {
        setUpCartList()
    }

    private fun setUpCartList() {
        // With no cart from either source this returns before an adapter exists, leaving the list
        // unset until a later dataChanged call builds it.
        val cart = mCart ?: CartManager.selectedCart ?: return
        mView.findViewById<RecyclerView>(R.id.rvCartItems)?.apply {
            layoutManager = LinearLayoutManager(this@CartDetailsFragment.context)
        }
        mCartItemsAdapter = CartItemsListAdapter(cart)
        mView.findViewById<RecyclerView>(R.id.rvCartItems)?.adapter = mCartItemsAdapter
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // The work is posted to the main thread whichever thread CartManager calls from, and it is
        // skipped when the fragment has no context.
        context?.runOnUiThread {
            when (sender) {
                is CartManager -> {
                    val cart = mCart ?: CartManager.selectedCart ?: return@runOnUiThread
                    // A count of zero or less shows the empty-list text and hides the list, and
                    // the adapter is not touched in that case.
                    if (CartManager.getCartItemCount(cart) <= 0) {
                        mView.findViewById<AppCompatTextView>(R.id.tvCartItemsListEmpty)?.visibility = View.VISIBLE
                        mView.findViewById<RecyclerView>(R.id.rvCartItems)?.visibility = View.GONE
                    }
                    else {
                        mView.findViewById<AppCompatTextView>(R.id.tvCartItemsListEmpty)?.visibility = View.GONE
                        mView.findViewById<RecyclerView>(R.id.rvCartItems)?.visibility = View.VISIBLE
                        // Reuses the existing adapter and gives it the current cart, or builds the
                        // adapter now if the first setup found no cart.
                        if (::mCartItemsAdapter.isInitialized) mCartItemsAdapter.setCart(cart) else setUpCartList()
                    }
                }

            }
        }
    }

    /**
     * Asks for a smooth scroll to the end of the list, where the footer sits; if the RecyclerView
     * or its adapter is missing, nothing happens.
     */
    override fun scrollCartToDownRequest(sender: BaseManager) {
        val rv = mView.findViewById<RecyclerView>(R.id.rvCartItems)
        val adapter = rv?.adapter ?: return
        mView.findViewById<RecyclerView>(R.id.rvCartItems)?.smoothScrollToPosition(adapter.itemCount)
    }

    /**
     * Rows 0 to n-1 are cart items and row n is the footer. For example, a cart with 3 items gives
     * itemCount 4, with the footer at position 3.
     */
    class CartItemsListAdapter(private var mCart: Cart)
        : RecyclerView.Adapter<CartItemsListAdapter.ViewHolder>() {

        /**
         * A shared base class, so onCreateViewHolder can return either holder and onBindViewHolder
         * can sort them out with a type check.
         */
        open inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
        inner class ItemHolder(view: View) : ViewHolder(view) {

            fun bind(cartItem: CartItem, cartItemsListAdapter: CartItemsListAdapter) {
                // Set Selected Item Background
                if (CartManager.isSelectedItem(cartItem)) {
                    mView.setBackgroundColor(mView.context.resources.getColor(R.color.light_bg))
                }
                else {
                    mView.setBackgroundColor(mView.context.resources.getColor(android.R.color.transparent))
                }
                val item = cartItem.item
                mView.findViewById<AppCompatTextView>(R.id.itemNameTV).text = item?.name
                mView.findViewById<AppCompatTextView>(R.id.qtyTV).text = weightFormat(cartItem.qty)
                mView.findViewById<AppCompatTextView>(R.id.unitTV).text = item?.unit
                mView.findViewById<AppCompatTextView>(R.id.unit2TV).text = item?.unit
                mView.findViewById<AppCompatTextView>(R.id.rateTV).text = amountFormat(cartItem.rate)
                // The row total is the discounted amount from CartManager, not rate times
                // quantity, so it matches the footer's discounted sum.
                mView.findViewById<AppCompatTextView>(R.id.totalTV).text = amountFormat(CartManager.getItemAmountWithDiscount(cartItem))
                // Redraws the whole list, not just this row, so that the row selected before loses
                // its highlight.
                mView.setOnClickListener {
                    CartManager.setSelectedItem(cartItem)
                    cartItemsListAdapter.notifyDataSetChanged()
                }
                // Returning true consumes the long press, so the normal click does not also fire
                // and change the selection.
                mView.setOnLongClickListener {
                    mView.context?.apply {
                        CartItemDetailDialog(this, cartItem).show()
                    }
                    true
                }

                if (cartItem.notes.isNullOrEmpty()) {
                    mView.findViewById<LinearLayout>(R.id.llItemNote).visibility = View.GONE
                }
                else {
                    mView.findViewById<AppCompatTextView>(R.id.tvItemNote).text = cartItem.notes
                    mView.findViewById<LinearLayout>(R.id.llItemNote).visibility = View.VISIBLE
                }

                // The stock warning is checked only when the setting is anything other than that
                // exact string.
                if (ConfigManager.preventNegativeStockBilling != "Allow Negative Stock") {
                    // For example, a stock of 5 and a quantity of 7 give -2, so the row shows the
                    // "only 5 <unit> available" text. With no item, the value is 0, which is not
                    // negative, so the warning stays hidden.
                    val newStock: Float = item?.let { it.stock - cartItem.qty } ?: 0f
                    if (newStock < 0f) {
                        mView.findViewById<LinearLayout>(R.id.llItemStock).visibility = View.VISIBLE
                        mView.findViewById<AppCompatTextView>(R.id.tvItemStock).text = "${mView.context.getString(R.string.string_only)} ${item?.stock ?: 0f} ${item?.unit} ${mView.context.getString(R.string.string_available)}"
                    }
                    else {
                        mView.findViewById<LinearLayout>(R.id.llItemStock).visibility = View.GONE
                    }
                }

                // Only a positive discount shows the discount line; zero or a negative value hides
                // it.
                if (cartItem.discount > 0) {
                    mView.findViewById<LinearLayout>(R.id.llDiscountDetails).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvDiscount).text = readableFormat(cartItem.discount)
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.llDiscountDetails).visibility = View.GONE
                }

                mView.findViewById<AppCompatTextView>(R.id.tvCurrency).text = ConfigManager.currencySymbol
                mView.findViewById<AppCompatTextView>(R.id.tvCurrency2).text = ConfigManager.currencySymbol
            }

        }

        inner class FooterHolder(view: View) : ViewHolder(view) {

            /**
             * All four amounts come from CartManager at bind time, so a rebind after a cart change
             * refreshes them.
             */
            fun bind(cart: Cart) {
                mView.findViewById<AppCompatTextView>(R.id.cartSumTV).text = amountFormat(CartManager.getTotalWithDiscount(cart))
                mView.findViewById<AppCompatTextView>(R.id.grandTotalTV).text = amountFormat(CartManager.getTotalWithDiscountAndTaxes(cart))
                mView.findViewById<AppCompatTextView>(R.id.taxTV).text = amountFormat(CartManager.getTotalTax(cart))
                mView.findViewById<AppCompatTextView>(R.id.discountTV).text = amountFormat(CartManager.getTotalDiscount(cart))

                val cess = CartManager.getTotalCess(cart)
                // The cess row appears only for a positive total cess.
                if (cess > 0f) {
                    mView.findViewById<LinearLayout>(R.id.billFooterCessLayout).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.cessTV).text = amountFormat(cess)
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.billFooterCessLayout).visibility = View.GONE
                }

                mView.findViewById<AppCompatTextView>(R.id.tvCurrencyFooter1).text = ConfigManager.currencySymbol
                mView.findViewById<AppCompatTextView>(R.id.tvCurrencyFooter2).text = ConfigManager.currencySymbol
                mView.findViewById<AppCompatTextView>(R.id.tvCurrencyFooter3).text = ConfigManager.currencySymbol
                mView.findViewById<AppCompatTextView>(R.id.tvCurrencyFooter4).text = ConfigManager.currencySymbol
                mView.findViewById<AppCompatTextView>(R.id.tvCurrencyFooter5).text = ConfigManager.currencySymbol
                setSalesDetails(cart)

            }

            /**
             * Each section is shown only when its value is present and hidden otherwise, so a
             * recycled footer does not keep data from another cart.
             */
            private fun setSalesDetails(cart: Cart) {
                if (cart.tokenNumber == null) {
                    mView.findViewById<LinearLayout>(R.id.llTokenNumber).visibility = View.GONE
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.llTokenNumber).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvTokenNumber).text = cart.tokenNumber
                }

                // An empty order type is treated the same as null and hides the row.
                if (cart.orderType.isNullOrEmpty()) {
                    mView.findViewById<LinearLayout>(R.id.llOrderType).visibility = View.GONE
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.llOrderType).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvOrderType).text = cart.orderType
                }

                if (cart.waiter == null) {
                    mView.findViewById<LinearLayout>(R.id.llSalesPersonDetails).visibility = View.GONE
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.llSalesPersonDetails).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvWaiter).text = cart.waiter?.name
                }

                // Both customer sections are hidden first, so they stay hidden when there is no
                // customer or no valid support subscription.
                mView.findViewById<LinearLayout>(R.id.llCustomerBasicDetails).visibility = View.GONE
                mView.findViewById<LinearLayout>(R.id.llCustomerSupportDetails).visibility = View.GONE
                val customer = cart.customer
                if (customer != null) {
                    mView.findViewById<LinearLayout>(R.id.llCustomerBasicDetails).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvCustomerName).text = customer.name
                    mView.findViewById<AppCompatTextView>(R.id.tvCustomerMobile).text = customer.mobile

                    if (ShopManager.isCustomerSupportSubscriptionValid) {
                        mView.findViewById<LinearLayout>(R.id.llCustomerSupportDetails).visibility = View.VISIBLE
                        mView.findViewById<AppCompatTextView>(R.id.tvLoyaltyCard).text = customer.loyaltyCard ?: "-"
                        // Missing loyalty and credit values are shown as "-", 0 or a formatted
                        // zero rather than left blank.
                        mView.findViewById<AppCompatTextView>(R.id.tvLoyaltyPoint).text = (customer.loyaltyPoint ?: 0).toString()
                        mView.findViewById<AppCompatTextView>(R.id.tvCreditLimit).text = amountFormat(customer.creditLimit ?: 0f)
                        val creditBalance: Float = customer.creditBalance ?: 0f
                        mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).text = amountFormat(creditBalance)
                        // A balance of zero or more is shown in green and a negative balance in
                        // red.
                        mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).setTextColor(mView.resources.getColor(if (creditBalance >= 0) R.color.green_active else R.color.red))
                    }
                }

                if (cart.kotTable == null) {
                    mView.findViewById<LinearLayout>(R.id.llTableDetails).visibility = View.GONE
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.llTableDetails).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvKotTable).text = cart.kotTable?.name
                }

                if (cart.kotChair == null) {
                    mView.findViewById<LinearLayout>(R.id.llChairDetails).visibility = View.GONE
                }
                else {
                    mView.findViewById<LinearLayout>(R.id.llChairDetails).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvKotChair).text = cart.kotChair?.name
                }

            }

        }

        /**
         * Swaps in the cart and redraws every row, because the item count and the footer position
         * may both have changed.
         */
        fun setCart(cart: Cart) {
            mCart = cart
            notifyDataSetChanged()
        }

        /**
         * Any view type other than the footer gets the item layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == VIEW_TYPE_FOOTER) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_cart_footer, parent, false)
                FooterHolder(view)
            } else {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_cart_items, parent, false)
                ItemHolder(view)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder) {
                is FooterHolder -> {
                    holder.bind(mCart)
                }
                is ItemHolder -> {
                    // If CartManager has no item at this position, the row is hidden and bind is
                    // skipped; otherwise it is made visible again, since it may have been hidden
                    // while recycled.
                    val cartItem = CartManager.getCartItem(mCart, position) ?: holder.mView.run {
                        visibility = View.GONE
                        return@onBindViewHolder
                    }
                    holder.mView.visibility = View.VISIBLE
                    holder.bind(cartItem, this)
                }
            }
        }

        override fun getItemCount(): Int {
            // The extra 1 is the footer, so even an empty cart has one row holding its totals.
            return 1 + CartManager.getCartItemCount(mCart)
        }

        override fun getItemViewType(position: Int): Int {
            // Uses the same count as getItemCount, so the last position is always the footer.
            return if (position == CartManager.getCartItemCount(mCart)) {
                VIEW_TYPE_FOOTER
            }
            else {
                VIEW_TYPE_ITEM
            }
        }
    }
}
