/*
 * Shows a grid of open carts. It merges the carts held by CartManager with the carts attached to
 * orders from OrderManager, sorts them by id and adds one trailing tile that creates a new cart.
 * The list reloads on start, on swipe refresh and whenever CartManager reports a change through
 * dataChanged, which moves the reload onto the UI thread. The nested adapter owns the merged list.
 * Each cart tile shows a coloured status header, the amount due, the token or cart number, the
 * waiter, customer, table and up to four items, and sends button taps to CartManager.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import com.welrolia.yescloudbill.views.dialogs.CartDetailDialog

class ActiveCartsActivity : BaseActivity(), BaseManager.Listener {
    /**
     * Assigned in setUpViews during onCreate, so it exists before onStart's loadActiveCarts.
     * Calling loadActiveCarts any earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var mActiveCartsAdapter: ActiveCartAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_carts)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setUpViews()
        setListener()
    }

    override fun onStart() {
        super.onStart()
        // The listener is held only between onStart and onStop, so changes made while stopped are
        // loaded here.
        // Keep this pair symmetric or the manager keeps a reference to a finished activity.
        CartManager.addListener(this)
        loadActiveCarts()
    }

    override fun onStop() {
        super.onStop()
        CartManager.removeListener(this)
    }

    private fun setUpViews() {
        mActiveCartsAdapter = ActiveCartAdapter()
        val orientation: Int = resources.configuration.orientation
        // Read once when the views are set up: landscape gives 5 columns and any other orientation
        // gives 2.
        val spanCount: Int = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 5 else 2
        findViewById<RecyclerView>(R.id.rvActiveCarts).layoutManager =
            GridLayoutManager(this, spanCount)
        findViewById<RecyclerView>(R.id.rvActiveCarts).adapter = mActiveCartsAdapter

        // onStart also calls loadActiveCarts, so on the first launch the managers are queried
        // twice in a row.
        loadActiveCarts()
    }

    private fun loadActiveCarts() {
        val orders = OrderManager.getOrders(null, null, null, null, true, true)
        val activeCarts = CartManager.activeCarts

        val orderCarts = ArrayList<Cart>()
        // Only orders that carry a cart add a tile; orders whose cart is null are skipped.
        orders.forEach {
            if (it.cart != null) {
                orderCarts.add(it.cart!!)
            }
        }

        val allCarts = activeCarts + orderCarts


        // sortedBy orders by ascending id and is stable. For example, ids 7, 3, 5 display as 3, 5,
        // 7, and carts with equal ids keep their merge order.
        mActiveCartsAdapter.setData(allCarts.sortedBy { it.id })
    }

    private fun setListener() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshOrders).setOnRefreshListener {
            // The spinner is cleared before reloading because the reload runs right here on the UI
            // thread, so there is nothing to wait for.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshOrders).isRefreshing = false
            loadActiveCarts()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        // Returning true makes the inflated close menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_close) {
            finish()
            return true
        }

        // Items other than close are reported as not consumed, and super is not consulted.
        return false
    }

    /**
     * Positions 0 to size-1 are carts, and position size is the extra create tile. setData must
     * run before the RecyclerView lays out, because the list is lateinit.
     */
    class ActiveCartAdapter : RecyclerView.Adapter<ActiveCartAdapter.BaseViewHolder>() {
        private lateinit var mActiveCartList: List<Cart>
        override fun getItemViewType(position: Int): Int {
            // For example, with 3 carts, positions 0 to 2 are SALE_VIEW and position 3 is
            // CREATE_SALE_VIEW.
            return if (position < mActiveCartList.size) SALE_VIEW else CREATE_SALE_VIEW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            if (viewType == SALE_VIEW) {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_active_cart,
                    parent,
                    false
                )
                return SaleViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_active_cart_add,
                    parent,
                    false
                )
                return CreateSaleViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            if (holder is SaleViewHolder) {
                val cart = mActiveCartList[position]
                holder.bind(cart)
            } else if (holder is CreateSaleViewHolder) {
                holder.bind()
            }
        }

        override fun getItemCount(): Int {
            // The +1 is the trailing create tile, so an empty list still shows one tile.
            return mActiveCartList.size + 1
        }

        fun setData(carts: List<Cart>) {
            mActiveCartList = carts
            // Every position is rebound on each reload; there is no diffing.
            notifyDataSetChanged()
        }

        /**
         * Exposes the root view so subclasses look up their children by id on every bind.
         */
        open class BaseViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)

        class SaleViewHolder(view: View) : BaseViewHolder(view) {
            /**
             * A cart with an order gets a red "finishing up" header and the pay button. A cart
             * without one gets a green "in progress" header and the bill button. Every branch sets
             * both visibilities, so recycled views don't keep stale state.
             */
            fun bind(cart: Cart) {
                if (cart.order != null) {
                    mView.context?.let {
                        val color = ContextCompat.getColor(it, R.color.red)
                        mView.findViewById<LinearLayout>(R.id.layoutCartOrOrderTitle)
                            .setBackgroundColor(color)
                    }
                    mView.findViewById<AppCompatTextView>(R.id.tvCartOrOrderTitle).text =
                        mView.context.getString(R.string.string_finishing_up)
                    mView.findViewById<WelroliaPrimaryButton>(R.id.btBillPay).visibility = View.VISIBLE
                    mView.findViewById<WelroliaPrimaryButton>(R.id.btBill).visibility = View.GONE
                } else {
                    mView.context?.let {
                        val color = ContextCompat.getColor(it, R.color.green)
                        mView.findViewById<LinearLayout>(R.id.layoutCartOrOrderTitle)
                            .setBackgroundColor(color)
                    }
                    mView.findViewById<AppCompatTextView>(R.id.tvCartOrOrderTitle).text =
                        mView.context.getString(R.string.string_in_progress)
                    mView.findViewById<WelroliaPrimaryButton>(R.id.btBillPay).visibility = View.GONE
                    mView.findViewById<WelroliaPrimaryButton>(R.id.btBill).visibility = View.VISIBLE
                }

                val payableTotal = CartManager.getTotalWithDiscountAndTaxes(cart)
                val tender = (cart.order?.totalTender ?: 0f)
                // For example, a payable total of 250 with 100 tendered shows 150 due. A cart with
                // no order has a tender of 0, so the full total is due.
                val due = payableTotal - tender
                mView.findViewById<AppCompatTextView>(R.id.dueAmount).text = amountFormat(due)

                // Listeners are replaced on every bind, so a recycled view always acts on the cart
                // it currently shows.
                mView.findViewById<WelroliaPrimaryButton>(R.id.btBillPay).setOnClickListener {
                    CartManager.openPaymentPage(mView.context, cart)
                }

                mView.findViewById<WelroliaPrimaryButton>(R.id.btBill).setOnClickListener {
                    CartManager.createOrderAfterVerification(mView.context, cart)
                }

                // A token number takes priority; otherwise the cart id appears in the KOT layout
                // instead.
                if (cart.tokenNumber != null) {
                    mView.findViewById<AppCompatTextView>(R.id.tvTokenNumber).text =
                        cart.tokenNumber
                    mView.findViewById<RelativeLayout>(R.id.layoutTokenView).visibility =
                        View.VISIBLE
                    mView.findViewById<RelativeLayout>(R.id.layoutKotCartNoView).visibility =
                        View.GONE
                } else {
                    mView.findViewById<AppCompatTextView>(R.id.tvKotNo).text = cart.id.toString()
                    mView.findViewById<RelativeLayout>(R.id.layoutKotCartNoView).visibility =
                        View.VISIBLE
                    mView.findViewById<RelativeLayout>(R.id.layoutTokenView).visibility =
                        View.GONE
                }

                if (cart.waiter != null) {
                    mView.findViewById<AppCompatTextView>(R.id.tvWaiter).text = cart.waiter?.name
                    mView.findViewById<LinearLayout>(R.id.layoutWaiter).visibility = View.VISIBLE
                } else {
                    mView.findViewById<LinearLayout>(R.id.layoutWaiter).visibility = View.GONE
                }
                if (cart.customer != null) {
                    mView.findViewById<AppCompatTextView>(R.id.tvCustomer).text = cart.customer?.name
                    mView.findViewById<LinearLayout>(R.id.layoutCustomer).visibility = View.VISIBLE
                } else {
                    mView.findViewById<LinearLayout>(R.id.layoutCustomer).visibility = View.GONE
                }

                if (cart.kotTable != null) {
                    mView.findViewById<AppCompatTextView>(R.id.cartKotTable).text =
                        cart.kotTable.toString()
                    mView.findViewById<AppCompatTextView>(R.id.cartKotChair).text =
                        (cart.kotChair ?: "-").toString()
                    mView.findViewById<RelativeLayout>(R.id.layoutKotTable).visibility = View.VISIBLE
                } else {
                    mView.findViewById<RelativeLayout>(R.id.layoutKotTable).visibility = View.GONE
                }
                mView.findViewById<RelativeLayout>(R.id.layoutActiveCartItem).setOnClickListener {
                    mView.context?.let {
                        // The dialog receives the total and tender captured at bind time. A change
                        // made after binding shows up only after the next reload rebinds the tile.
                        CartDetailDialog(
                            it,
                            cart,
                            payableTotal,
                            tender
                        ).show()
                    }
                }
                mView.findViewById<AppCompatTextView>(R.id.tvCreatedAt).text =
                    DateUtils.getFormattedTime(cart.createdAt)
                mView.findViewById<AppCompatTextView>(R.id.tvItemCount).text =
                    "${cart.items.size}"

                // Lists at most the first four items, each as its 1-based index, name and
                // quantity, with non-blank notes added in brackets.
                mView.findViewById<AppCompatTextView>(R.id.tvCartItemsStr).text =
                    cart.items.take(4).mapIndexed { index, cartItem ->
                        "${index + 1}  ${cartItem.item?.name} x ${cartItem.qty}       ${if (cartItem.notes.isNullOrBlank()) "" else "[${cartItem.notes}]"}"
                    }.joinToString("\n")

                // The "view more" hint appears only when there are more than four items, matching
                // the four lines shown above.
                mView.findViewById<AppCompatTextView>(R.id.tvClickToViewMore).visibility =
                    if (cart.items?.size ?: 0 > 4) View.VISIBLE else View.GONE
            }
        }

        class CreateSaleViewHolder(view: View) : BaseViewHolder(view) {
            fun bind() {
                mView.setOnClickListener {
                    // Each tap creates a brand-new cart through addCart before opening its edit
                    // page, so repeated taps create repeated carts.
                    val createCart = CartManager.addCart()
                    CartManager.openEditCartPage(it.context, createCart)
                }
            }
        }

        companion object {
            /**
             * View type codes that getItemViewType returns and onCreateViewHolder switches on.
             */
            private const val SALE_VIEW = 1
            private const val CREATE_SALE_VIEW = 2
        }
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // The reload touches the adapter, so it runs on the UI thread; runOnUiThread runs it
        // immediately when already there. Sender and type are ignored, so every change reloads the
        // whole list.
        runOnUiThread {
            loadActiveCarts()
        }
    }
}
