/*
 * Shows the categories from ItemManager in a RecyclerView. The list stays empty until
 * refreshCategoriesData reloads it and redraws every row. Each row shows the category's name and
 * image, reports a tap to the listener, and opens CategoryFormDialog for that category on a long
 * press.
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
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.views.dialogs.CategoryFormDialog

class CategoriesManagementAdapter(
    val listener: CategorySelectionListener,
) : RecyclerView.Adapter<CategoriesManagementAdapter.ViewHolder>() {

    /**
     * A snapshot that changes only through refreshCategoriesData, so later changes in ItemManager
     * do not appear until that is called again.
     */
    private var mCategories: List<Category> = emptyList()

    fun refreshCategoriesData() {
        mCategories = ItemManager.getCategories()
        // The whole list is redrawn because the new list is never compared with the old one.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mCategories.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_manage_category, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mCategories[position], listener)
    }

    class ViewHolder(private val holderView: View) : RecyclerView.ViewHolder(holderView) {
        fun bind(category: Category, listener: CategorySelectionListener) {
            holderView.findViewById<AppCompatTextView>(R.id.tvName).text = category.name

            ImageUtils.loadImage(holderView.findViewById<ImageView>(R.id.ivCategory), category.image)

            // Listeners are set again on every bind, so a recycled holder reports its current
            // category rather than the one it showed before.
            holderView.setOnClickListener {
                listener.onCategorySelected(category)
            }

            holderView.setOnLongClickListener {
                CategoryFormDialog(it.context, category).show()
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }
}
