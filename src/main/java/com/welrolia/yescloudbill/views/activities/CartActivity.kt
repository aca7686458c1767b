/*
 * Shows the cart screen under the shop name, and shows the scale-weight panel only while the
 * Bluetooth scale subscription is valid; tapping the shop name closes the screen. It extends
 * AppCompatActivity directly, so BaseActivity's login check and result routing don't apply here.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentContainerView

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ShopManager

class CartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        setupView()
        setListeners()
    }

    private fun setupView() {
        val shopProfile = ShopManager.getShopProfile()
        // A missing profile or shop name shows empty text.
        findViewById<AppCompatTextView>(R.id.tvShopName)?.text = shopProfile?.shopName ?: ""
        findViewById<FragmentContainerView>(R.id.layoutWeightFromScale)?.visibility =
            if (ShopManager.isBluetoothScaleSubscriptionValid()) View.VISIBLE else View.GONE
    }

    private fun setListeners() {
        // Unlike setupView, this call is not null-safe, so the layout must contain tvShopName.
        findViewById<AppCompatTextView>(R.id.tvShopName).setOnClickListener {
            finish()
        }
    }
}
