/*
 * Lists the items of one category as name-and-image rows for managing them. refreshItemsData loads
 * that category's items from ItemManager by id and redraws the whole list, which stays empty until
 * it is called. A tap on a row opens an ItemBarcodeDialog and a long press opens an
 * ItemFormDialog, each for the item bound to the row at that moment.
 */
package com.welrolia.yescloudbill.views.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.models.Category
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.views.dialogs.ItemBarcodeDialog
import com.welrolia.yescloudbill.views.dialogs.ItemFormDialog

class ItemsManagementAdapter : RecyclerView.Adapter<ItemsManagementAdapter.ViewHolder>() {

    private var mItems : List<Item> = listOf()

    /**
     * The list is a snapshot, so this has to be called again after items change for the rows to
     * show the change.
     */
    fun refreshItemsData(category: Category) {
        mItems = ItemManager.getItemsOfCategory(category.id)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_manage_category, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mItems[position])
    }

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        fun bind(item: Item) {
            mView.findViewById<AppCompatTextView>(R.id.tvName).text = item.name
            ImageUtils.loadImage(mView.findViewById<ImageView>(R.id.ivCategory), item.image)
            // Listeners are replaced on every bind so a recycled row acts on its new item, not the
            // one it showed before.
            mView.setOnClickListener{
                ItemBarcodeDialog(mView.context, item).show()
            }
            mView.setOnLongClickListener{
                ItemFormDialog(it.context, item).show()
                // True consumes the long press so the barcode dialog does not open too.
                true
            }
        }
    }
}
