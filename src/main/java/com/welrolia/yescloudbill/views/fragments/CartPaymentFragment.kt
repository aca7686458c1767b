/*
 * Runs the payment step for a cart that the host activity supplies through GetCartAdapter. A list
 * of tenders is built from the payment modes loaded by PaymentModesManager, with a discount tender
 * always added and a credit tender added when the cart has a customer. The keypad and note buttons
 * edit the amount of the one selected tender through the string buffer mKeyboardChars. Every edit
 * then refreshes the list and recomputes due and change in populateData. The bill button checks
 * the credit limit and the full-payment setting, then either updates the payment on an existing
 * order or creates a new one.
 */
package com.welrolia.yescloudbill.views.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.utils.GetCartAdapter
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import org.jetbrains.anko.runOnUiThread

class CartPaymentFragment : Fragment(), BaseManager.Listener {

    lateinit var mView: View
    /**
     * Holds the digits typed for the selected tender. It is parsed with toFloatOrNull, so an empty
     * buffer or a lone "." counts as 0.
     */
    private var mKeyboardChars: String = ""

    private lateinit var mCart: Cart
    private var mTenders = listOf<Tender>()
    private var mSelectedTender: Tender? = null

    private lateinit var mPaymentModesAdapter: PaymentModesAdapter

    /**
     * Kept as fields so their amounts survive rebuilds of mTenders, where the same objects are
     * appended again. populateData and billButtonPressed read their amounts apart from the other
     * tenders.
     */
    private val mDiscountTender = Tender(
        PaymentModesManager.SPECIAL_PAYMENT_MODE_DISCOUNT,
        0.0f
    )

    private val mCreditTender = Tender(
        PaymentModesManager.SPECIAL_PAYMENT_MODE_CREDIT,
        0.0f
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_cart_payment, container, false)
        // Get the cart
        mCart = ((context as? GetCartAdapter) ?: throw Exception("Activities hosting CartPaymentFragment should extend GetCartAdapter")).getCart()

        // setUpViews must come before populateData, since it creates the adapter that
        // updatePaymentModes notifies.
        setListeners()
        setUpViews()

        populateData()
        return mView
    }

    override fun onStart() {
        super.onStart()
        // Payment mode changes are observed only while the fragment is started. The listener is
        // removed in onStop.
        PaymentModesManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        PaymentModesManager.removeListener(this)
    }

    private fun setUpViews() {
        mPaymentModesAdapter = PaymentModesAdapter()
        // The adapter has to be assigned before updatePaymentModes runs, because that call
        // notifies it.
        mView.findViewById<RecyclerView>(R.id.rvButtonPaymentModes)?.adapter = mPaymentModesAdapter
        updatePaymentModes()

        // Requests fresh customer data, while the call below at once shows the cached copy. The
        // fetch callbacks render the card again when the request ends.
        mCart.customer?.let { customer -> fetchCustomerDetailsFromServer(customer) }

        populateCustomerDetails()
    }

    /**
     * The card is shown only when the cart has a customer and the subscription check passes. The
     * early return skips the hide at the end; in every other case the card is set to GONE.
     */
    fun populateCustomerDetails() {
        mCart.customer?.let { customer ->
            if (ShopManager.isCustomerSupportSubscriptionValid()) {
                mView.findViewById<CardView>(R.id.llCustomerSupportDetails).visibility = View.VISIBLE
                mView.findViewById<AppCompatTextView>(R.id.tvCustomerName).text = customer.name
                mView.findViewById<AppCompatTextView>(R.id.tvCustomerMobile).text =
                    customer.mobile
                mView.findViewById<AppCompatTextView>(R.id.tvLoyaltyCard).text =
                    customer.loyaltyCard ?: "-"
                mView.findViewById<AppCompatTextView>(R.id.tvLoyaltyPoint).text =
                    (customer.loyaltyPoint ?: 0).toString()
                mView.findViewById<AppCompatTextView>(R.id.tvCreditLimit).text =
                    (customer.creditLimit ?: 0.0f).amountFormat()

                customer.creditBalance.let { value ->
                    mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).text =
                        (value ?: 0.0f).amountFormat()
                    // A credit balance of 0 or more shows green and a negative one red; a null
                    // balance is treated as 0 and shows green.
                    mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).setTextColor(
                        mView.resources.getColor(
                            if ((value ?: 0.0f) >= 0.0f) R.color.green_active else R.color.red
                        )
                    )
                }

                return
            }
        }
        mView.findViewById<CardView>(R.id.llCustomerSupportDetails).visibility = View.GONE
    }

    private fun fetchCustomerDetailsFromServer(customer: Customer) {
        // The request is sent only with a valid subscription, which matches the condition for
        // showing the card.
        if (!ShopManager.isCustomerSupportSubscriptionValid()) {
            return
        }

        // On success the response replaces the cart's customer. Both callbacks redraw on the UI
        // thread, so a failed request still refreshes from the cached customer.
        CustomerManager.loadCustomerDetailsFromServer(mView.context, customer, { response ->
            mCart.customer = response
            mView.context.runOnUiThread { populateCustomerDetails() }
        }, {
            mView.context.runOnUiThread { populateCustomerDetails() }
        })
    }

    private fun updatePaymentModes() {
        // Rebuilds the tenders and keeps any amount already entered for a mode with the same id.
        // For example, Cash holding 100 keeps 100 after a reload, while new modes start at 0. A
        // null mode list leaves only the discount tender.
        mTenders = (PaymentModesManager.getPaymentModes()?.map { paymentMode ->
            Tender(paymentMode, mTenders.firstOrNull { it.paymentMode.id == paymentMode.id }?.amount ?: 0.0f)
        } ?: listOf()) + mDiscountTender

        mCart.customer?.let {
            mTenders = mTenders + mCreditTender
        }

        // Selection returns to the first tender and the buffer is emptied, so the next key starts
        // a fresh amount.
        mSelectedTender = mTenders.firstOrNull()
        mKeyboardChars = ""

        mPaymentModesAdapter.notifyDataSetChanged()
    }

    private fun populateData() {
        val billTotal = CartManager.getTotalWithDiscountAndTaxes(mCart)
        val paymentMade = mCart.order?.totalTender ?: 0.0f
        val tendersTotal = getTotalTender()
        // Example: a bill of 500, 100 paid earlier, tenders of 300, a discount of 20 and no credit
        // give a due of 80 and a balance of -80. With tenders of 450 the due is -70, and the
        // change shows 70.
        val due = (billTotal - tendersTotal - paymentMade - mDiscountTender.amount - mCreditTender.amount).amountRound()
        val balance = -due

        mView.findViewById<AppCompatTextView>(R.id.tvBillTotal).text = billTotal.amountFormat()
        mView.findViewById<AppCompatTextView>(R.id.tvDue).text = due.amountFormat()
        mView.findViewById<AppCompatTextView>(R.id.tvDiscount).text = mDiscountTender.amount.amountFormat()
        mView.findViewById<AppCompatTextView>(R.id.tvTender).text = tendersTotal.amountFormat()
        mView.findViewById<AppCompatTextView>(R.id.tvPaidAmount).text = paymentMade.amountFormat()
        mView.findViewById<AppCompatTextView>(R.id.tvChange).text = balance.amountFormat()
        // The "+" prefix appears only when due is zero or positive. The pay-in-full listener later
        // parses this label back into a number.
        mView.findViewById<Button>(R.id.btPayInFull).text = "${if (due >= 0.0f) "+" else ""}${due.amountFormat()}"
        mView.findViewById<AppCompatTextView>(R.id.tvBalance).text = balance.amountFormat()
        mView.findViewById<AppCompatTextView>(R.id.tvBalanceMethod).text = getString(R.string.payment_type_cash)
    }

    private fun setListeners() {
        mView.findViewById<WelroliaButton>(R.id.btBill).setOnClickListener {
            billButtonPressed(it.context, mCart)
        }

        // Each note button adds its value to the current entry instead of replacing it. For
        // example, "25" plus a 10 note becomes "35", and later digit keys append to that text.
        mView.findViewById<View>(R.id.btNote10).setOnClickListener {
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + 10)
            updateKeyValue()
        }
        mView.findViewById<View>(R.id.btNote20).setOnClickListener {
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + 20)
            updateKeyValue()
        }
        mView.findViewById<View>(R.id.btNote50).setOnClickListener {
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + 50)
            updateKeyValue()
        }
        mView.findViewById<View>(R.id.btNote100).setOnClickListener {
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + 100)
            updateKeyValue()
        }
        mView.findViewById<View>(R.id.btNote200).setOnClickListener {
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + 200)
            updateKeyValue()
        }
        mView.findViewById<View>(R.id.btNote500).setOnClickListener {
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + 500)
            updateKeyValue()
        }
        mView.findViewById<Button>(R.id.btPayInFull).setOnClickListener {
            // The due is read back from the button label. If the label doesn't parse as a float, 0
            // is added and the entry stays as it was.
            val due = mView.findViewById<Button>(R.id.btPayInFull).text.toString().toFloatOrNull() ?: 0.0f
            mKeyboardChars = entryText((mKeyboardChars.toFloatOrNull() ?: 0.0f) + due)
            updateKeyValue()
        }

        mView.findViewById<View>(R.id.bt1).setOnClickListener { appendKeyChar('1') }
        mView.findViewById<View>(R.id.bt2).setOnClickListener { appendKeyChar('2') }
        mView.findViewById<View>(R.id.bt3).setOnClickListener { appendKeyChar('3') }
        mView.findViewById<View>(R.id.bt4).setOnClickListener { appendKeyChar('4') }
        mView.findViewById<View>(R.id.bt5).setOnClickListener { appendKeyChar('5') }
        mView.findViewById<View>(R.id.bt6).setOnClickListener { appendKeyChar('6') }
        mView.findViewById<View>(R.id.bt7).setOnClickListener { appendKeyChar('7') }
        mView.findViewById<View>(R.id.bt8).setOnClickListener { appendKeyChar('8') }
        mView.findViewById<View>(R.id.bt9).setOnClickListener { appendKeyChar('9') }
        mView.findViewById<View>(R.id.bt0).setOnClickListener { appendKeyChar('0') }
        mView.findViewById<View>(R.id.btDot).setOnClickListener { appendKeyChar('.') }
        // Zeroes every tender, including discount and credit. The selection itself doesn't change.
        mView.findViewById<View>(R.id.btClear).setOnClickListener {
            mKeyboardChars = ""
            mTenders.forEach {
                it.amount = 0.0f
            }
            mPaymentModesAdapter.notifyDataSetChanged()
            populateData()
        }
        mView.findViewById<View>(R.id.btBackspace).setOnClickListener { backSpaceKeyChar() }
        mView.findViewById<WelroliaButton>(R.id.btCancel).setOnClickListener {
            (context as? Activity)?.finish()
        }
        mView.findViewById<WelroliaButton>(R.id.btChangeBalanceMethod).setOnClickListener {
            AlertHelper.toast(it.context, "Yet to implement this")
        }
        mView.findViewById<WelroliaButton>(R.id.btReloadCustomer).setOnClickListener {
            mCart.customer?.let { customer -> fetchCustomerDetailsFromServer(customer) }
        }
    }

    private fun entryText(value: Float): String {
        // toBigDecimal goes through the float's string, so 35.0f gives "35.0". stripTrailingZeros
        // turns that into 35, and toPlainString keeps values like 100 from printing as "1E+2".
        return value.toBigDecimal().stripTrailingZeros().toPlainString()
    }

    /**
     * Characters are appended without any check. A buffer that doesn't parse, such as one with two
     * dots, sets the amount to 0 until it is backspaced.
     */
    private fun appendKeyChar(c: Char) {
        mKeyboardChars += c
        updateKeyValue()
    }

    private fun backSpaceKeyChar() {
        // On an empty buffer nothing is removed, but the refresh still runs.
        if (mKeyboardChars.length > 0) {
            mKeyboardChars = mKeyboardChars.substring(0, mKeyboardChars.length - 1)
        }
        updateKeyValue()
    }

    private fun updateKeyValue() {
        // Mutates the selected Tender in place. mTenders and the discount and credit fields point
        // to the same objects, so the list and the totals both see the change.
        mSelectedTender?.amount = mKeyboardChars.toFloatOrNull() ?: 0.0f
        mPaymentModesAdapter.notifyDataSetChanged()
        populateData()
    }

    private fun getTotalTender(): Float {
        return getTenders().map { it.amount }.sum()
    }

    private fun getTenders(): List<Tender> {
        // Drops zero amounts and modes whose id isn't positive. Its sum feeds the tender total,
        // and its list is what gets sent to the order calls.
        return mTenders.filter { it.paymentMode.id > 0 && it.amount != 0.0f }
    }

    // This is called when the bill button is clicked
    private fun billButtonPressed(context: Context, cart: Cart) {
        // Block billing when the customer's credit limit is crossed
        if (cart.customer == null || !ShopManager.isCustomerSupportSubscriptionValid() || CustomerManager.isCustomerEligibleForCredit(
                cart.customer!!,
                mCreditTender
            )
        ) {
            // The amount has to cover at least the difference between the bill total - payment made for the cart
            if (ConfigManager.isOrderWithFullPaymentOnly) {
                val totalTenders = getTotalTender()
                val paymentMade = cart.order?.totalTender ?: 0.0f

                // Both sides are rounded before comparing. Example: a bill of 500 minus a discount
                // of 20 gives 480, against tenders of 300, no credit and 100 already paid, which
                // is 400. The gap of 80 is above 0, so billing stops.
                if (((CartManager.getTotalWithDiscountAndTaxes(cart) - mDiscountTender.amount).amountRound() - (totalTenders + mCreditTender.amount + paymentMade)).amountRound() > 0.0f) {
                    AlertHelper.toast(
                        context,
                        this.getString(R.string.string_amount_is_less_than_cart_total)
                    )
                    return
                }
            }
        } else {
            // Reached only when there is a customer, the subscription is valid and the credit
            // check fails. The toast shows the credit balance minus the credit limit.
            AlertHelper.toast(
                context,
                "${context.getString(R.string.string_customer_credit_limit_crossed)} '${(cart.customer?.creditBalance
                    ?: 0.0f) - (cart.customer?.creditLimit ?: 0.0f)}'"
            )
            return
        }

        // At this stage the payment is ready
        // If it is a new order then create that order, otherwise update its payment
        val order = cart.order
        // Discount and credit go to the order calls as separate amounts next to this filtered
        // list.
        val tenders = getTenders()

        order?.let {
            try {
                // The call is synchronous inside the try. The activity finishes only if it returns
                // without throwing; otherwise the exception message is shown.
                OrderManager.updatePayment(
                    context,
                    it,
                    mDiscountTender.amount,
                    mCreditTender.amount,
                    tenders
                )
                (context as? Activity)?.finish()
            } catch (e: Exception) {
                AlertHelper.toastOnUiThread(context, e.localizedMessage)
            }
        } ?: run {
            // This is where the order is created
            // Set the button to loading mode
            val button = mView.findViewById<WelroliaButton>(R.id.btBill)
            // The button stays in loading state until a callback runs. Only the failure callback
            // resets it, on the UI thread, because success finishes the activity.
            button.setLoading(true)
            CartManager.createOrderForCart(
                context,
                cart,
                mDiscountTender.amount,
                mCreditTender.amount,
                tenders,
                ConfigManager.getSelectedOrderType(),
                {
                    (context as? Activity)?.finish()
                },
                { message ->
                    AlertHelper.toastOnUiThread(context, message)
                    context.runOnUiThread {
                        mView.findViewById<WelroliaButton>(R.id.btBill).setLoading(false)
                    }
                }
            )
        }
    }

    /**
     * Only PaymentModesManager events are handled. When the fragment has no activity context, the
     * safe cast skips the update. The rebuild resets the selection and the entry buffer.
     */
    override fun dataChanged(sender: BaseManager, type: Int) {
        if (sender is PaymentModesManager) {
            (context as? Activity)?.runOnUiThread {
                updatePaymentModes()
            }
        }
    }

    /**
     * Reads mTenders and mSelectedTender straight from the fragment. Each time mTenders is
     * reassigned, the fragment has to call notifyDataSetChanged.
     */
    inner class PaymentModesAdapter: RecyclerView.Adapter<PaymentModesAdapter.ViewHolder>() {
        inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
            fun bind(tender: Tender) {
                mView.findViewById<AppCompatTextView>(R.id.tvName).text = tender.paymentMode.name
                mView.findViewById<AppCompatTextView>(R.id.tvAmount).text = tender.amount.amountFormat()

                // Selection is matched by payment mode id, not by object identity.
                val isSelected = tender.paymentMode.id == mSelectedTender?.paymentMode?.id

                if (isSelected) {
                    mView.setBackgroundResource(R.color.green)
                    mView.findViewById<AppCompatTextView>(R.id.tvName).setTextColor(Color.WHITE)
                    mView.findViewById<AppCompatTextView>(R.id.tvAmount).setTextColor(Color.WHITE)
                } else {
                    mView.setBackgroundResource(R.color.colorTertiary)
                    mView.findViewById<AppCompatTextView>(R.id.tvName).setTextColor(Color.BLACK)
                    mView.findViewById<AppCompatTextView>(R.id.tvAmount).setTextColor(Color.BLACK)
                }

                // Tapping a row selects it and empties the buffer but keeps that tender's amount.
                // The next digit replaces the amount, and totals don't change until that key
                // press.
                mView.findViewById<LinearLayout>(R.id.btAction).setOnClickListener {
                    mSelectedTender = tender
                    mKeyboardChars = ""
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_payment_mode, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position indexes mTenders directly, so the item count and the binding read the
            // same list.
            holder.bind(mTenders[position])
        }

        override fun getItemCount(): Int {
            return mTenders.size
        }
    }
}
