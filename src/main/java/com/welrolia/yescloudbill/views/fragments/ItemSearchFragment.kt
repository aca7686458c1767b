/*
 * Shows a grid of items filtered by the text typed into a search box, with a close button. The
 * adapter is built with the listener and an image-support flag. It first gets the result of an
 * empty query, and that list is replaced on every text change. When the view is created, the
 * search box takes focus and the keyboard is shown; closing hides the keyboard and tells the
 * listener. The column count follows the screen orientation.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.Utils

import kotlinx.android.synthetic.main.fragment_search_item_list.view.*

class ItemSearchFragment() : Fragment() {
    // Stays null when the no-argument constructor is used. In that case close clicks reach no
    // listener, and the adapter is handed null.
    private var listener: ItemsSearchFragmentListener? = null

    constructor(listener: ItemsSearchFragmentListener) : this() {
        this.listener = listener
    }

    private lateinit var mAdapter: ItemSearchListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search_item_list, container, false)

        // The subscription check runs once per view creation, so a change takes effect only when
        // the view is created again.
        mAdapter = ItemSearchListAdapter(ShopManager.isImageSupportSubscriptionValid(), listener)
        // Landscape uses PRODUCT_COUNT_LANDSCAPE columns; every other orientation value, including
        // undefined, uses the portrait count.
        val mColumnCount = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                Const.PRODUCT_COUNT_LANDSCAPE
            }
            else -> {
                Const.PRODUCT_COUNT_PORTRAIT
            }
        }
        with(view.list) {
            layoutManager = GridLayoutManager(context, mColumnCount)
            adapter = mAdapter
        }
        // Uses the same lookup as the search box, so the first grid matches what an empty box
        // would show.
        mAdapter.setItems(ItemManager.getItems(""))


        view.btClose.setOnClickListener {
            // The keyboard is hidden before the listener is notified, whether or not a listener is
            // set.
            Utils.hideKeyboard(activity)
            listener?.onCloseRequest()
        }
        view.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every text change runs a new lookup and replaces the whole item list.
                mAdapter.setItems(ItemManager.getItems(s.toString()))
            }

        })

        // Focus is requested first so that the keyboard shown next targets the search box.
        view.etSearch.requestFocus()
        Utils.showKeyboard(activity)

        return view
    }

    // This fragment itself calls only onCloseRequest; the same listener is also handed to the
    // adapter.
    interface ItemsSearchFragmentListener {
        fun onItemSelected(item: Item)
        fun onCloseRequest()
    }
}
