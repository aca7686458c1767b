/*
 * Shows a list of Item records as rows, choosing one of two row layouts for the whole adapter from
 * wthImage and filling each row at bind time with the name, price, an optional currency symbol, a
 * struck-through MRP and a unit-details block. A tap passes the row's Item, kept in the view's
 * tag, to the optional listener, and a long press opens an ItemFormDialog for that item. setItems
 * replaces the whole list and redraws every row.
 */
package com.welrolia.yescloudbill.views.fragments

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.views.dialogs.ItemFormDialog

class ItemSearchListAdapter(private val wthImage: Boolean, private val mListener: ItemSearchFragment.ItemsSearchFragmentListener?) : RecyclerView.Adapter<ItemSearchListAdapter.ViewHolder>() {

    /**
     * Empty at first, so getItemCount is 0 until setItems runs; the list passed in is held by
     * reference, not copied.
     */
    private var mValues : List<Item> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(if(wthImage){R.layout.list_item_product}else{R.layout.list_item_product_with_out_image}, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        ImageUtils.loadImage(holder.mView.findViewById<AppCompatImageView>(R.id.ivProduct), item.image)
        holder.mView.findViewById<AppCompatTextView>(R.id.tvRate).text = item.price.amountFormat()
        holder.mView.findViewById<AppCompatTextView>(R.id.tvName).text = item.name
        // The symbol is read again on every bind, so a change in ConfigManager appears only on
        // rows bound after it.
        if(ConfigManager.getCurrencySymbol().isEmpty()){
            holder.mView.findViewById<AppCompatTextView>(R.id.tvCurrency).visibility = View.GONE
        }else{
            holder.mView.findViewById<AppCompatTextView>(R.id.tvCurrency).visibility = View.VISIBLE
            holder.mView.findViewById<AppCompatTextView>(R.id.tvCurrency).text = ConfigManager.getCurrencySymbol()
        }

        // MRP is shown only when it is set and differs from the price, e.g. price 90 and mrp 100
        // shows 100 struck through, while mrp 0 or mrp 90 hides the block.
        if(item.mrp != item.price && item.mrp != 0F){
            holder.mView.findViewById<LinearLayout>(R.id.llMrp).visibility = View.VISIBLE
            holder.mView.findViewById<AppCompatTextView>(R.id.tvMrp).text = item.mrp.amountFormat()
            // The strike flag is ORed in so other paint flags on the text view are kept.
            holder.mView.findViewById<AppCompatTextView>(R.id.tvMrp).paintFlags =
                holder.mView.findViewById<AppCompatTextView>(R.id.tvMrp).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }else{
            // Only the container is hidden; tvMrp keeps whatever text and flags an earlier bind
            // gave this recycled view.
            holder.mView.findViewById<LinearLayout>(R.id.llMrp).visibility = View.GONE
        }

        // The comparison is exact and case-sensitive, so only the unit "Kg" shows the unit details
        // and "kg" or "KG" hides them.
        if(item.unit != "Kg"){
            holder.mView.findViewById<LinearLayout>(R.id.llUnitDetails).visibility = View.GONE
        }else{
            holder.mView.findViewById<LinearLayout>(R.id.llUnitDetails).visibility = View.VISIBLE
        }

        // The tag is reset on every bind because recycled views change items, and the shared click
        // listener reads the item back from it.
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
        // Returning true consumes the long press, so no click is delivered after the dialog opens.
        holder.mView.setOnLongClickListener{
            holder.mView.context?.let { context ->
                ItemFormDialog(context, item).show()
            }
            true
        }
    }

    override fun getItemCount(): Int = mValues.size

    fun setItems(items : List<Item>) {
        mValues = items
        notifyDataSetChanged()
    }

    /**
     * One listener serves all rows; the cast relies on onBindViewHolder having set the tag to an
     * Item.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as Item
        mListener?.onItemSelected(item)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        override fun toString(): String {
            // Appends the row's current name text so a logged holder shows which item it displays.
            return super.toString() + " '" + mView.findViewById<AppCompatTextView>(R.id.tvName).text + "'"
        }
    }
}
