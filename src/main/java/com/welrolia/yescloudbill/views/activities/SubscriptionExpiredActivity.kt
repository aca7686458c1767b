/*
 * Explains that the basic subscription has lapsed, showing its expiry date when the shop profile
 * has one, and offers support and reload buttons. The screen stays open only if a shop profile
 * exists and the basic subscription is invalid. Reload sends control back to StartActivity, which
 * repeats the subscription check.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.WhatsappUtils
import com.welrolia.yescloudbill.views.custom.WelroliaButton

class SubscriptionExpiredActivity : BaseActivity() {

    private lateinit var mTvDescription: AppCompatTextView
    private lateinit var mBtSupport: AppCompatButton
    private lateinit var mBtReload: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_expired)
        initViews()
        setupViews()
        setListeners()
    }

    private fun initViews() {
        mTvDescription = findViewById(R.id.tvDescription)
        mBtSupport = findViewById(R.id.btSupport)
        mBtReload = findViewById(R.id.btReload)
    }

    private fun setupViews() {
        val shopProfile = ShopManager.getShopProfile()
        // If the profile is missing or the subscription is valid again, the activity finishes at
        // once.
        if (shopProfile != null && ShopManager.isBasicSubscriptionValid().not()) {
            val licenceValidity = shopProfile.licenceValidity
            // A null licenceValidity gets a fixed message instead of a formatted date.
            val text = if (licenceValidity == null) {
                getString(R.string.string_subscription_expiry_date_is_not_available)
            } else {
                "${getString(R.string.string_subscription_expired_on)} ${DateUtils.getFormattedDate(licenceValidity)}"
            }
            mTvDescription.text = text
        } else {
            finish()
        }
    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btReload).setOnClickListener {
            // Restarting StartActivity reruns the whole launch check; if the subscription is still
            // invalid, it opens this screen again.
            startActivity(Intent(this, StartActivity::class.java))
            finish()
        }
        findViewById<WelroliaButton>(R.id.btSupport).setOnClickListener {
            // The clicked view is passed to the support helper.
            WhatsappUtils.openWhatsappSupport(it)
        }
    }
}
