package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.fragments.ShopListFragment

/**
 * Hosts ShopListFragment, where the user picks the shop when the account has several.
 */
class ShopListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        setSupportActionBar(findViewById(R.id.toolbar))

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.contentPanel, ShopListFragment())
        fragmentTransaction.commit()
    }
}
