/*
 * Shows the sellable items of one category as a grid of product cards and turns taps into cart
 * additions or dialogs. The category id travels in the fragment arguments from newInstance and is
 * read back when the view is built. loadItems uses it to fill a list that the inner adapter reads
 * directly. The fragment listens to ItemManager only between onResume and onPause, so the grid
 * reloads on every resume and on each change reported in between.
 */
package com.welrolia.yescloudbill.views.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.views.dialogs.ItemFormDialog
import com.welrolia.yescloudbill.views.dialogs.ItemQtyDialog

class CategoryFragment : Fragment(),BaseManager.Listener {
    /**
     * Null until onCreateView reads the arguments; while it stays null, loadItems shows an empty
     * grid.
     */
    private var mCategoryId: Int?=null
    /**
     * Backing list for ItemsAdapter; loadItems replaces it as a whole and then notifies the
     * adapter.
     */
    private var mItemsList: List<Item> = emptyList()
    private var mItemsListAdapter: ItemsAdapter? = null

    companion object {
        private const val CATEGORY_ID = "CATEGORY_ID"

        fun newInstance(categoryId: Int): CategoryFragment {
            val fragment = CategoryFragment()
            val args = Bundle()
            args.putInt(CATEGORY_ID, categoryId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * If the arguments lack the key, Bundle.getInt yields 0, so mCategoryId becomes 0 rather than
     * null; it is null only when there are no arguments at all.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        val rvItems: RecyclerView = view.findViewById(R.id.rvItems)
        // Get category ID from arguments
        mCategoryId = arguments?.getInt(CATEGORY_ID)
        // Column count is fixed from the orientation at the moment the view is built.
        val spanCount = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Const.PRODUCT_COUNT_LANDSCAPE else Const.PRODUCT_COUNT_PORTRAIT
        rvItems.layoutManager =
            GridLayoutManager(context, spanCount)
        // Image support is checked once here, so the card layout the adapter inflates stays the
        // same until the view is built again.
        mItemsListAdapter = ItemsAdapter(ShopManager.isImageSupportSubscriptionValid())
        rvItems.adapter = mItemsListAdapter
        return view
    }


    override fun onResume() {
        super.onResume()
        // The fragment hears of item changes only while resumed. The list is filled on resume
        // and again whenever ItemManager reports a change.
        ItemManager.addListener(this)
        loadItems()
    }

    override fun onPause() {
        super.onPause()
        ItemManager.removeListener(this)
    }

    /**
     * Posts the reload to the hosting activity's UI thread; with no context the change is dropped,
     * and the next onResume reloads instead.
     */
    override fun dataChanged(sender: BaseManager, type: Int) {
        if(context != null && context is Activity) {
            (context as Activity).runOnUiThread {
                loadItems()
            }
        }
    }

    /**
     * Keeps only items whose canSale is true; for example, a category with three items, one not
     * for sale, gives a two-card grid.
     */
    private fun loadItems() {
        mItemsList = if (mCategoryId != null)
            ItemManager.getItemsOfCategory(mCategoryId!!).filter { it.canSale }
        else
            emptyList()
        mItemsListAdapter?.notifyDataSetChanged()
    }



    /**
     * Reads mItemsList from the fragment rather than holding its own copy, so count and binding
     * always match the latest loadItems result.
     */
    inner class ItemsAdapter(private val wthImage:Boolean) : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mItemsList[position])
        }

        override fun getItemCount(): Int {
            return mItemsList.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    if(wthImage)R.layout.list_item_product else R.layout.list_item_product_with_out_image, parent, false
                )
            )
        }

        inner class ViewHolder(private val mView: View) :
            RecyclerView.ViewHolder(mView) {

            @SuppressLint("SetTextI18n")
            fun bind(item: Item) {
                mView.findViewById<AppCompatTextView>(R.id.tvName).text = item.name
                ImageUtils.loadImage(mView.findViewById<AppCompatImageView>(R.id.ivProduct),item.image)

                // Example: mrp 120 and price 100 show the MRP row with 120 struck through, while
                // mrp equal to price or mrp 0 hides the row.
                if(item.mrp!= item.price && item.mrp !=0f) {
                    mView.findViewById<LinearLayout>(R.id.llMrp).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvMrp).text =
                        amountFormat(item.mrp)
                    mView.findViewById<AppCompatTextView>(R.id.tvMrp).paintFlags =
                        mView.findViewById<AppCompatTextView>(R.id.tvMrp).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                else{
                    mView.findViewById<LinearLayout>(R.id.llMrp).visibility = View.GONE
                }

                mView.findViewById<AppCompatTextView>(R.id.tvRate).text =
                    amountFormat(item.price)
                // An empty configured symbol hides the currency label instead of leaving a blank
                // gap.
                if(ConfigManager.currencySymbol.isEmpty()) {
                    mView.findViewById<AppCompatTextView>(R.id.tvCurrency).visibility = View.GONE
                }
                else{
                    mView.findViewById<AppCompatTextView>(R.id.tvCurrency).visibility = View.VISIBLE
                    mView.findViewById<AppCompatTextView>(R.id.tvCurrency).text = ConfigManager.currencySymbol
                }

                mView.setOnClickListener {
                    // When the stored flag is off, which is also the default if it was never set,
                    // a tap adds the item straight to the cart; when the flag is on, a quantity
                    // dialog opens instead.
                    if(SharedPrefManager.get("qty_popup_status", false)){
                        mView.context?.let { it1 ->
                            ItemQtyDialog(
                                it1, item).show()
                        }
                    }
                    else {
                        // A failing add shows a toast with the exception's message, or a generic
                        // string when the exception has none.
                        try {
                            CartManager.addToCart(item)
                        } catch (e: Exception) {
                            AlertHelper.toast(
                                context,
                                if (e.localizedMessage != null) e.localizedMessage!! else getString(
                                    R.string.string_error_add_to_cart
                                )
                            )
                        }
                    }
                }

                mView.setOnLongClickListener {
                    mView.context?.let { it1 ->
                        ItemFormDialog(
                            it1,
                            item
                        ).show()
                    }
                    // Returning true consumes the long press, so the tap handler does not also
                    // run.
                    true
                }

                // The unit details row appears only when the unit is exactly the string Kg,
                // compared case-sensitively.
                mView.findViewById<LinearLayout>(R.id.llUnitDetails).visibility = if(item.unit != "Kg") View.GONE else View.VISIBLE
            }

        }
    }
}
