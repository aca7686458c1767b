/*
 * Shows the payment screen for one cart and hands that cart to anything using this activity
 * through GetCartAdapter.getCart. onCreate runs initialise first and closes the activity if no
 * cart is found, so mCart is set before any later use. A cart-details panel is shown only in
 * landscape.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentContainerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.utils.GetCartAdapter
import com.welrolia.yescloudbill.utils.Utils

class CartPaymentActivity : BaseActivity(), GetCartAdapter {

    /**
     * Assigned only in initialise; reading it before a successful initialise throws, as with any
     * unset lateinit property.
     */
    lateinit var mCart: Cart

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_payment)
        setSupportActionBar(findViewById(R.id.toolbar))

        if (!initialise()) {
            finish()
            return
        }

        if (Utils.isLandscape(this)) {
            findViewById<FragmentContainerView>(R.id.fragmentCartDetailsOnPayment).visibility =
                View.VISIBLE
        } else {
            // The safe call lets a portrait layout without this container pass without error.
            findViewById<FragmentContainerView>(R.id.fragmentCartDetailsOnPayment)?.visibility =
                View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_payment, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_close) {
            finish()
            return true
        }
        return false
    }

    private fun initialise(): Boolean {
        // -1 means no CART_ID extra was passed, and then the currently selected cart is used
        // instead.
        val cartId = intent.getIntExtra(CART_ID, -1)
        if (cartId != -1) {
            // Tries CartManager.getCart first, then getCartFromRealm; if both return null the
            // method reports failure.
            val cart = CartManager.getCart(cartId) ?: CartManager.getCartFromRealm(cartId) ?: return false
            mCart = cart
        } else {
            val cart = CartManager.getSelectedCart() ?: return false
            mCart = cart
        }
        return true
    }

    companion object {
        const val CART_ID = "CART_ID"
    }

    override fun getCart(): Cart {
        return mCart
    }

}
