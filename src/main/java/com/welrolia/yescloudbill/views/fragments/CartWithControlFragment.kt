/*
 * Runs the cart's billing controls and numeric keypad. Each keypad press edits one input string
 * kept in CartManager, then parses it and applies it at once to the selected cart item or to the
 * cart total, depending on the current key mode. The mode buttons change CartManager's key mode
 * and then repaint the four mode buttons so that only the active one is highlighted. Other buttons
 * bill the cart, open the cash drawer, reprint the last bill, pick a customer or print a KOT. The
 * fragment holds only its inflated view and the default button background; all cart and keypad
 * state lives in CartManager.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.views.activities.CartActivity
import com.welrolia.yescloudbill.views.dialogs.CustomerDialog
import com.welrolia.yescloudbill.views.dialogs.SelectTableDialog

class CartWithControlFragment : Fragment() {

    /**
     * Assigned in onCreateView before setListeners runs. Every helper below finds its buttons
     * through this view, so none of them may run before inflation.
     */
    lateinit var mView: View
    /**
     * Read from btDisc before any highlighting is applied, so it holds the unselected look.
     * updateKeyModeView gives each button its own copy through constantState.newDrawable rather
     * than sharing one Drawable instance.
     */
    private var mButtonDefaultBg: Drawable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_cart_with_control, container, false)
        setListeners()
        return mView
    }


    private fun setListeners() {
        mView.findViewById<AppCompatButton>(R.id.btBill).setOnClickListener {
            // The lambda passed to CartManager closes the screen only when the button's context is
            // a CartActivity.
            CartManager.createOrderForCurrentCartAfterVerification(it.context) {
                finishIfInCartActivity(it.context)
            }
        }
        setUpKeyboardListeners()
    }

    /**
     * The as? cast gives null for any other context, including a ContextWrapper around the
     * activity, so in that case nothing is finished.
     */
    fun finishIfInCartActivity(ctx: Context) {
        (ctx as? CartActivity)?.finish()
    }

    private fun setUpKeyboardListeners() {
        // This must run before the first updateKeyModeView call. Otherwise the green active
        // background could be captured as the default.
        mButtonDefaultBg = mView.findViewById<AppCompatButton>(R.id.btDisc).background
        // The first paint shows the mode already stored in CartManager, so it matches whatever
        // mode was active before this view was created.
        updateKeyModeView()
        // Key modes: 1 = quantity, 2 = discount, 3 = rate, 4 = round off
        mView.findViewById<AppCompatButton>(R.id.btQty).setOnClickListener {
            CartManager.setKeyMode(CartManager.KEY_MODE_QTY)
            updateKeyModeView()
        }
        mView.findViewById<AppCompatButton>(R.id.btPrice).setOnClickListener {
            CartManager.setKeyMode(CartManager.KEY_MODE_PRICE)
            updateKeyModeView()
        }
        mView.findViewById<AppCompatButton>(R.id.btDisc).setOnClickListener {
            CartManager.setKeyMode(CartManager.KEY_MODE_DISCOUNT)
            updateKeyModeView()
        }
        mView.findViewById<AppCompatButton>(R.id.btCbox).setOnClickListener {
            // Sends the drawer-open command through the printer path selected by the "invoice"
            // type.
            BasePrinterManager.print(
                it.context,
                PrintFormatManager.openDrawerCommand,
                "invoice"
            )
        }

        mView.findViewById<AppCompatButton>(R.id.btRePrint).setOnClickListener {
            OrderManager.rePrintLastBill(it.context)
        }

        mView.findViewById<AppCompatButton>(R.id.btCustomer).setOnClickListener {
            // If no cart is selected, the button does nothing.
            CartManager.getSelectedCart()?.let { cart ->
                CustomerDialog(it.context, cart, false)
                    .show()
            }
        }

        mView.findViewById<AppCompatButton>(R.id.btRoundOff).setOnClickListener {
            CartManager.setKeyMode(CartManager.KEY_MODE_ROUND_OFF)
            updateKeyModeView()
        }

        // The KOT button is made visible and given a click handler only while the subscription is
        // valid; otherwise it keeps its layout defaults.
        if (ShopManager.isKotSubscriptionValid()) {
            mView.findViewById<AppCompatButton>(R.id.btKot).visibility = View.VISIBLE
            mView.findViewById<AppCompatButton>(R.id.btKot).setOnClickListener {
                val cart = CartManager.getSelectedCart() ?: return@setOnClickListener

                // The order type is refreshed from the config before the table check and printing,
                // so the KOT uses the current type.
                CartManager.updateOrderType(cart, ConfigManager.selectedOrderType)
                // The table dialog opens only when both the table and the chair are unset; either
                // one alone is enough to print.
                if (ConfigManager.tableSelectionRequiredForKot &&
                    (cart.kotTable == null && cart.kotChair == null)
                ) {
                    SelectTableDialog(it.context, cart).show()
                } else {
                    KotManager.printKot(mView.context, cart)
                    // After the KOT prints, a new cart is added instead of billing the printed
                    // one.
                    CartManager.addCart()
                }
            }
        }

        mView.findViewById<AppCompatButton>(R.id.bt1).setOnClickListener {
            appendKeyChar('1')
        }
        mView.findViewById<AppCompatButton>(R.id.bt2).setOnClickListener {
            appendKeyChar('2')
        }
        mView.findViewById<AppCompatButton>(R.id.bt3).setOnClickListener {
            appendKeyChar('3')
        }
        mView.findViewById<AppCompatButton>(R.id.bt4).setOnClickListener {
            appendKeyChar('4')
        }
        mView.findViewById<AppCompatButton>(R.id.bt5).setOnClickListener {
            appendKeyChar('5')
        }
        mView.findViewById<AppCompatButton>(R.id.bt6).setOnClickListener {
            appendKeyChar('6')
        }
        mView.findViewById<AppCompatButton>(R.id.bt7).setOnClickListener {
            appendKeyChar('7')
        }
        mView.findViewById<AppCompatButton>(R.id.bt8).setOnClickListener {
            appendKeyChar('8')
        }
        mView.findViewById<AppCompatButton>(R.id.bt9).setOnClickListener {
            appendKeyChar('9')
        }
        mView.findViewById<AppCompatButton>(R.id.bt0).setOnClickListener {
            appendKeyChar('0')
        }
        mView.findViewById<AppCompatButton>(R.id.btDot).setOnClickListener {
            appendKeyChar('.')
        }
        mView.findViewById<AppCompatButton>(R.id.btNegate).setOnClickListener {
            // Toggles the sign: "12" becomes "-12" and "-12" becomes "12". Each toggle goes
            // through updateKeyValue, so the value is applied again.
            if (CartManager.mKeyboardString.startsWith('-')) {
                removeCharFromStart(1)
            } else {
                prependKeyChar('-')
            }
        }
        mView.findViewById<AppCompatButton>(R.id.btBackspace).setOnClickListener {
            backSpaceKeyChar()
        }
    }

    private fun updateKeyModeView() {
        val blackColor = ResourcesCompat.getColor(resources, android.R.color.black, null)
        val whiteColor = ResourcesCompat.getColor(resources, android.R.color.white, null)
        val activeBg = ResourcesCompat.getDrawable(resources, R.drawable.button_bg_green, null)
        // All four mode buttons are reset to the default look first, and then the active one is
        // highlighted. A mode that matches no branch leaves all four unhighlighted.
        mView.findViewById<AppCompatButton>(R.id.btQty).background = mButtonDefaultBg?.constantState?.newDrawable()
        mView.findViewById<AppCompatButton>(R.id.btQty).setTextColor(blackColor)
        mView.findViewById<AppCompatButton>(R.id.btDisc).background = mButtonDefaultBg?.constantState?.newDrawable()
        mView.findViewById<AppCompatButton>(R.id.btDisc).setTextColor(blackColor)
        mView.findViewById<AppCompatButton>(R.id.btPrice).background = mButtonDefaultBg?.constantState?.newDrawable()
        mView.findViewById<AppCompatButton>(R.id.btPrice).setTextColor(blackColor)
        mView.findViewById<AppCompatButton>(R.id.btRoundOff).background = mButtonDefaultBg?.constantState?.newDrawable()
        mView.findViewById<AppCompatButton>(R.id.btRoundOff).setTextColor(blackColor)
        when (CartManager.mKeyMode) {
            CartManager.KEY_MODE_QTY -> { // quantity
                mView.findViewById<AppCompatButton>(R.id.btQty).background = activeBg
                mView.findViewById<AppCompatButton>(R.id.btQty).setTextColor(whiteColor)
            }
            CartManager.KEY_MODE_PRICE -> { // rate
                mView.findViewById<AppCompatButton>(R.id.btPrice).background = activeBg
                mView.findViewById<AppCompatButton>(R.id.btPrice).setTextColor(whiteColor)
            }
            CartManager.KEY_MODE_DISCOUNT -> { // discount
                mView.findViewById<AppCompatButton>(R.id.btDisc).background = activeBg
                mView.findViewById<AppCompatButton>(R.id.btDisc).setTextColor(whiteColor)
            }
            CartManager.KEY_MODE_ROUND_OFF -> { // round off
                mView.findViewById<AppCompatButton>(R.id.btRoundOff).background = activeBg
                mView.findViewById<AppCompatButton>(R.id.btRoundOff).setTextColor(whiteColor)
            }
        }
    }

    /**
     * On an empty string nothing is removed, but updateKeyValue still runs and applies the
     * unparsable input again.
     */
    private fun backSpaceKeyChar() {
        var text = CartManager.mKeyboardString
        val length = text.length
        if (length > 0) {
            text = text.substring(0, length - 1)
            CartManager.mKeyboardString = text
        }
        updateKeyValue()
    }

    private fun removeCharFromStart(i: Int) {
        CartManager.mKeyboardString = CartManager.mKeyboardString.substring(i)
        updateKeyValue()
    }

    private fun prependKeyChar(c: Char) {
        CartManager.mKeyboardString = "$c${CartManager.mKeyboardString}"
        updateKeyValue()
    }

    private fun appendKeyChar(c: Char) {
        CartManager.mKeyboardString += c
        updateKeyValue()
    }

    private fun updateKeyValue() {
        // Input such as "", "-" or "." gives null, while "1." gives 1.0 and ".5" gives 0.5. Each
        // branch below decides what null means.
        val setValue = CartManager.mKeyboardString.toFloatOrNull()
        when (CartManager.mKeyMode) {
            CartManager.KEY_MODE_QTY -> { // quantity
                val item = CartManager.mSelectedItem ?: return
                // If the item's qty is already 0 and the input does not parse, the item is
                // removed. In every other case qty is set to the parsed value, or to 0 when it
                // does not parse.
                if (item.qty == 0f && setValue == null) {
                    CartManager.removeFromCart(item)
                } else {
                    CartManager.setQty(item, (setValue ?: 0f))
                }
            }
            CartManager.KEY_MODE_PRICE -> { // rate
                val item = CartManager.mSelectedItem ?: return
                val product = item.item ?: return
                // When the input does not parse, the rate falls back to product.price. Either way
                // the value passes through TaxManager.getItemUnitRate with the product's tax and
                // cess before it is stored.
                val setRate = TaxManager.getItemUnitRate(setValue ?: product.price, product.tax, product.cess)
                CartManager.setItemRate(item, setRate)
            }
            CartManager.KEY_MODE_DISCOUNT -> { // discount, capped at 100
                val item = CartManager.mSelectedItem ?: return
                // An input of 150 becomes 100, and unparsable input becomes 0. Negative values
                // such as -5 pass through unchanged.
                val discount = (if ((setValue ?: 0f) > 100.0f) 100f else setValue ?: 0f)
                CartManager.setItemDiscount(item, discount)
            }
            CartManager.KEY_MODE_ROUND_OFF -> { // round off
                // Unparsable input is passed on as -1f.
                CartManager.setTotalByDiscount(setValue ?: -1f)
            }
        }
    }
}
