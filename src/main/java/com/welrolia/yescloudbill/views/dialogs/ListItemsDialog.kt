/*
 * Shows a three-column grid of the items that share one EAN code, so the user can pick one to add
 * to the cart. loadData must run before the dialog is shown, because onCreate attaches an adapter
 * that reads mItemsList straight away. The adapter's ViewHolder fills each cell from an Item.
 * Tapping a cell adds that item to the cart and closes the dialog, unless the cart refuses it, in
 * which case a toast appears and the dialog stays open.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.ImageUtils
import kotlinx.android.synthetic.main.dialog_item_list.*
import kotlinx.android.synthetic.main.list_item_product_linear.view.*

class ListItemsDialog(context: Context) : Dialog(context) {
    private lateinit var mItemsListAdapter: ItemsAdapter
    // Set only by loadData. If it is still unset when the RecyclerView asks for the item count,
    // the lateinit access throws. Replacing it after the dialog is shown does not notify the
    // adapter, so the grid keeps its old rows.
    lateinit var mItemsList: List<Item>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_item_list)
        rvCartItems.layoutManager = GridLayoutManager(context,3)
        // The image-subscription check runs once, when the dialog is created. That one flag
        // decides the row layout for every cell.
        mItemsListAdapter = ItemsAdapter(ShopManager.isImageSupportSubscriptionValid())
        rvCartItems.adapter = mItemsListAdapter
        setCanceledOnTouchOutside(true)

    }


    // Replaces the list with every item matching this EAN. Call it before show() so the adapter
    // has data when it first lays out.
    fun loadData(ean: String) {
        mItemsList = ItemManager.getItemsFromEan(ean)
    }

    inner class ItemsAdapter(private val wthImage: Boolean) :
        RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mItemsList[position])
        }

        override fun getItemCount(): Int {

            return mItemsList.size
        }

        /**
         * With images allowed, rows use the product layout with an image view; otherwise they use
         * the layout without one. Both layouts must provide the view ids that bind uses.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemsDialog.ItemsAdapter.ViewHolder {
            val view =  LayoutInflater.from(parent.context).inflate(
                if (wthImage) R.layout.list_item_product_linear else R.layout.list_item_product_with_out_image,
                parent,
                false
            )
            return ViewHolder(view)
        }

        inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {
            fun bind(item: Item) {
                mView.tvName.text = item.name
                ImageUtils.loadImage(mView.ivProduct, item.image)
                // The struck-through MRP appears only when it differs from the selling price. For
                // example, mrp 120 and price 100 shows 120 crossed out next to 100, while equal
                // values hide the MRP row.
                if (item.mrp == item.price) {
                    mView.llMrp.visibility = View.GONE
                } else {
                    mView.llMrp.visibility = View.VISIBLE
                    mView.tvMrp.text = item.mrp.amountFormat()
                    mView.tvMrp.paintFlags = mView.tvMrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                mView.tvRate.text = item.price.amountFormat()
                // An empty currency symbol hides the currency view entirely instead of showing a
                // blank label.
                if (ConfigManager.currencySymbol.isEmpty()) {
                    mView.tvCurrency.visibility = View.GONE
                } else {
                    mView.tvCurrency.visibility = View.VISIBLE
                    mView.tvCurrency.text = ConfigManager.currencySymbol
                }
                mView.tvUnit.text = item.unit
                // If addToCart throws, the toast shows the exception's message, or the generic
                // add-to-cart error when that message is null. The early return skips dismiss, so
                // the user can pick another item.
                mView.setOnClickListener {
                    try {
                        CartManager.addToCart(item)
                    } catch (e: Exception) {
                        AlertHelper.toast(
                            context, e.localizedMessage ?: context.getString(
                                R.string.string_error_add_to_cart
                            )
                        )
                        return@setOnClickListener
                    }
                    dismiss()
                }
                // The unit details row appears only when the unit is exactly "Kg". The comparison
                // is case-sensitive, so "kg" or "KG" hides it.
                mView.llUnitDetails.visibility = if(item.unit != "Kg") View.GONE else View.VISIBLE

            }
        }
    }



}
