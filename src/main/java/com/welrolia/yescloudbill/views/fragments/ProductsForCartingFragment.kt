/*
 * Shows the product catalogue as category tabs over a pager, a row of order-type buttons, and an
 * overlay frame that hosts an item search fragment. onCreateView inflates the layout, then builds
 * the pager and buttons. The chosen order type is stored in ConfigManager.selectedOrderType, and
 * the buttons are redrawn from that value. While resumed, the fragment listens to CartManager and
 * ItemManager, and item changes refresh the pager's categories on the UI thread. Items picked in
 * the search overlay go to CartManager.addToCart with a quantity of one.
 */
package com.welrolia.yescloudbill.views.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.custom.WelroliaButton

/**
 * Listens to BaseManager change events, and handles the search overlay's item selections and close
 * requests.
 */
class ProductsForCartingFragment : Fragment(), BaseManager.Listener,
    ItemSearchFragment.ItemsSearchFragmentListener {
    /**
     * Root view set in onCreateView; every helper and openSearchDialog read widgets through it, so
     * calling them before the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var mView: View
    /**
     * The host activity's fragment manager, used to put the search fragment into the overlay
     * frame; when it is null the transaction is skipped.
     */
    private var fm: FragmentManager? = null
    private var mCategoriesPagerAdapter: CategoriesPagerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The view is inflated first because setupView and setListeners both find their widgets
        // through mView.
        mView = inflater.inflate(R.layout.fragment_products_for_carting, container, false)
        fm = activity?.supportFragmentManager
        setupView()
        setListeners()
        return mView
    }

    override fun onResume() {
        super.onResume()
        // Listeners are added on resume and removed on stop, so manager events reach this fragment
        // only in that span.
        CartManager.addListener(this)
        ItemManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        CartManager.removeListener(this)
        ItemManager.removeListener(this)
    }

    override fun onAttach(context: Context) {
        // Once attached, a MainActivity host gets a reference to this fragment, and onDetach
        // clears it; other hosts are left untouched.
        super.onAttach(context)
        (this.context as? MainActivity)?.mProductsFragment = this
    }

    override fun onDetach() {
        super.onDetach()
        (context as? MainActivity)?.mProductsFragment = null
    }

    private fun setupView() {
        setItemsList()
        setupOrderTypeViews()
    }

    private fun setListeners() {
        setButtonListeners()
    }

    private fun setButtonListeners() {
        mView.findViewById<WelroliaButton>(R.id.btDineIn)?.setOnClickListener {
            ConfigManager.selectedOrderType = "DINE IN"
            updateSelectedOrderType()
        }
        mView.findViewById<WelroliaButton>(R.id.btTakeAway)?.setOnClickListener {
            ConfigManager.selectedOrderType = "TAKE AWAY"
            updateSelectedOrderType()
        }
        mView.findViewById<WelroliaButton>(R.id.btDelivery)?.setOnClickListener {
            ConfigManager.selectedOrderType = "DELIVERY"
            updateSelectedOrderType()
        }
        mView.findViewById<WelroliaButton>(R.id.btOnline)?.setOnClickListener {
            ConfigManager.selectedOrderType = "ONLINE"
            updateSelectedOrderType()
        }
    }

    private fun setupOrderTypeViews() {
        // All four buttons start hidden, and only those named in orderTypesEnabled are shown
        // again; with an empty list, the two layouts keep whatever visibility the layout file
        // gives them.
        mView.findViewById<WelroliaButton>(R.id.btDineIn)?.visibility = View.GONE
        mView.findViewById<WelroliaButton>(R.id.btTakeAway)?.visibility = View.GONE
        mView.findViewById<WelroliaButton>(R.id.btOnline)?.visibility = View.GONE
        mView.findViewById<WelroliaButton>(R.id.btDelivery)?.visibility = View.GONE
        if (ConfigManager.orderTypesEnabled.isNotEmpty()) {
            mView.findViewById<LinearLayout>(R.id.layoutOrderType)?.visibility = View.VISIBLE
            mView.findViewById<LinearLayout>(R.id.layoutMenuBar)?.visibility = View.VISIBLE
            ConfigManager.orderTypesEnabled.forEach {
                when(it) {
                    "DINE IN" -> mView.findViewById<WelroliaButton>(R.id.btDineIn)?.visibility =
                        View.VISIBLE
                    "TAKE AWAY" -> mView.findViewById<WelroliaButton>(R.id.btTakeAway)?.visibility =
                        View.VISIBLE
                    "DELIVERY" -> mView.findViewById<WelroliaButton>(R.id.btDelivery)?.visibility =
                        View.VISIBLE
                    "ONLINE" -> mView.findViewById<WelroliaButton>(R.id.btOnline)?.visibility =
                        View.VISIBLE
                    else -> {
                        // An unrecognised entry hides both bars, and later entries cannot show
                        // them again because the layouts are only made visible before the loop;
                        // for example, ["DINE IN", "PICKUP"] ends with both layouts gone.
                        mView.findViewById<LinearLayout>(R.id.layoutOrderType)?.visibility =
                            View.GONE
                        mView.findViewById<LinearLayout>(R.id.layoutMenuBar)?.visibility = View.GONE
                    }
                }
            }
        }
        // Redraws the buttons once, so the stored selection is highlighted when the view first
        // appears.
        updateSelectedOrderType()
    }

    private fun updateSelectedOrderType() {
        val selectedColor = resources.getColor(R.color.white)
        val defaultColor = resources.getColor(R.color.colorPrimary)
        // Every button is first reset to the outlined background with white text; the match below
        // then gives one button the filled background with colorPrimary text, and a value matching
        // none of the four leaves all buttons outlined.
        mView.findViewById<WelroliaButton>(R.id.btDineIn)
            ?.setBackgroundResource(R.drawable.button_bg_white)
        mView.findViewById<WelroliaButton>(R.id.btDineIn)?.setTextColor(selectedColor)

        mView.findViewById<WelroliaButton>(R.id.btTakeAway)
            ?.setBackgroundResource(R.drawable.button_bg_white)
        mView.findViewById<WelroliaButton>(R.id.btTakeAway)?.setTextColor(selectedColor)

        mView.findViewById<WelroliaButton>(R.id.btOnline)
            ?.setBackgroundResource(R.drawable.button_bg_white)
        mView.findViewById<WelroliaButton>(R.id.btOnline)?.setTextColor(selectedColor)

        mView.findViewById<WelroliaButton>(R.id.btDelivery)
            ?.setBackgroundResource(R.drawable.button_bg_white)
        mView.findViewById<WelroliaButton>(R.id.btDelivery)?.setTextColor(selectedColor)



        when (ConfigManager.selectedOrderType) {
            "DINE IN" -> {
                mView.findViewById<WelroliaButton>(R.id.btDineIn)
                    ?.setBackgroundResource(R.drawable.button_bg_white_filled)
                mView.findViewById<WelroliaButton>(R.id.btDineIn)?.setTextColor(defaultColor)
            }
            "TAKE AWAY" -> {
                mView.findViewById<WelroliaButton>(R.id.btTakeAway)
                    ?.setBackgroundResource(R.drawable.button_bg_white_filled)
                mView.findViewById<WelroliaButton>(R.id.btTakeAway)?.setTextColor(defaultColor)
            }
            "DELIVERY" -> {
                mView.findViewById<WelroliaButton>(R.id.btDelivery)
                    ?.setBackgroundResource(R.drawable.button_bg_white_filled)
                mView.findViewById<WelroliaButton>(R.id.btDelivery)?.setTextColor(defaultColor)
            }
            "ONLINE" -> {
                mView.findViewById<WelroliaButton>(R.id.btOnline)
                    ?.setBackgroundResource(R.drawable.button_bg_white_filled)
                mView.findViewById<WelroliaButton>(R.id.btOnline)?.setTextColor(defaultColor)
            }
        }
    }


    private fun closeOverlayDialog() {
        // Only hides the frame; the search fragment stays in the container until the next
        // openSearchDialog replaces it.
        mView.findViewById<FrameLayout>(R.id.flContentOverlay).visibility = View.GONE
    }

    private fun setOverLayFragment(searchFragment: ItemSearchFragment) {
        val transaction = fm?.beginTransaction()
        transaction?.replace(R.id.flContentOverlay, searchFragment)
        transaction?.commit()
    }

    fun openSearchDialog() {
        // The search fragment gets this fragment as its listener, so its selections arrive in
        // onItemSelected and its close requests in onCloseRequest.
        val searchFragment = ItemSearchFragment(this)
        setOverLayFragment(searchFragment)
        mView.findViewById<FrameLayout>(R.id.flContentOverlay).visibility = View.VISIBLE
    }

    private fun setItemsList() {
        mCategoriesPagerAdapter =
            CategoriesPagerAdapter(this, mView.context, ItemManager.categories)
        // Keeps one page on each side of the current category built ahead of time.
        mView.findViewById<ViewPager2>(R.id.vpItemsList).offscreenPageLimit = 1
        mView.findViewById<ViewPager2>(R.id.vpItemsList).adapter = mCategoriesPagerAdapter
        // The mediator is attached only after the adapter is set, because TabLayoutMediator.attach
        // requires the ViewPager2 to have an adapter; each tab's text comes from getPageTitle.
        TabLayoutMediator(
            mView.findViewById(R.id.tlCategories),
            mView.findViewById(R.id.vpItemsList),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = mCategoriesPagerAdapter?.getPageTitle(position)
            }).attach()
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        (context as? Activity)?.runOnUiThread {
            try {
                // Only ItemManager events refresh the pager; CartManager events also arrive here
                // but change nothing.
                if (sender is ItemManager) {
                    mCategoriesPagerAdapter!!.categories = ItemManager.categories
                    mCategoriesPagerAdapter!!.notifyDataSetChanged()
                }
            } catch (ex: Exception) {
                // failures while refreshing the categories are ignored
            }
        }
    }


    override fun onItemSelected(item: Item) {
        try {
            // Each selection adds a quantity of 1.0; if adding throws, a toast shows the
            // exception's message, or the add-to-cart error string when there is no message.
            CartManager.addToCart(item, 1.0f)
        } catch (ex: Exception) {
            AlertHelper.toast(
                context,
                ex.localizedMessage ?: getString(R.string.string_error_add_to_cart)
            )
        }
    }

    override fun onCloseRequest() {
        closeOverlayDialog()
    }
}
