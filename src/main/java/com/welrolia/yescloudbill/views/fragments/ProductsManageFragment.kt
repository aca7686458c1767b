/*
 * Runs the product-management screen, which shows a grid of categories and switches to a grid of
 * that category's items when the adapter reports a selection through onCategorySelected. The
 * nullable mSelectedCategory decides which grid is visible, which items dataChanged reloads, and
 * which kitchen IP the test-ticket button prints to. An options popup exports categories or items
 * as CSV, opens the create dialogs, and requests a server refresh; changes come back from
 * ItemManager through dataChanged. The fragment receives those callbacks only between onResume,
 * which registers it with ItemManager, and onStop, which unregisters it.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.CsvHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.print.type.PortPrinterManager
import com.welrolia.yescloudbill.models.Category
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.dialogs.CategoryFormDialog
import com.welrolia.yescloudbill.views.dialogs.ItemFormDialog

import kotlinx.android.synthetic.main.fragment_products_manage.view.*

import java.util.Date

class ProductsManageFragment : Fragment(), BaseManager.Listener, CategorySelectionListener {

    private lateinit var mCategoriesAdapter: CategoriesManagementAdapter
    private lateinit var mItemsAdapter: ItemsManagementAdapter
    /**
     * Null means the category grid is shown; non-null means the item grid for this category is
     * shown and is the one refreshed on data changes.
     */
    private var mSelectedCategory: Category? = null
    /**
     * Root view assigned in onCreateView; setupOptionsMenu and the selection handlers read child
     * views through it, so they must not run before onCreateView.
     */
    private lateinit var mView: View

    companion object {
        @JvmStatic
        fun newInstance() = ProductsManageFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_products_manage, container, false)
        mCategoriesAdapter = CategoriesManagementAdapter(this)
        mItemsAdapter = ItemsManagementAdapter()
        // One span count serves both grids, so categories and items use the same number of columns
        // for the current orientation.
        val spanCount = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) Const.PRODUCT_COUNT_LANDSCAPE else Const.PRODUCT_COUNT_PORTRAIT
        mView.rvCategories.layoutManager =
            GridLayoutManager(context, spanCount)
        mView.rvCategories.adapter = mCategoriesAdapter

        mView.rvItems.layoutManager = GridLayoutManager(context, spanCount)
        mView.rvItems.adapter = mItemsAdapter

        // Called only after mView is assigned, because the button listeners are attached to
        // mView's children.
        setupOptionsMenu()
        mView.rvCategories.setOnClickListener { view ->
            Snackbar.make(view, "TEST", Snackbar.LENGTH_LONG).show()
        }
        return mView
    }

    override fun onResume() {
        super.onResume()
        ItemManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        ItemManager.removeListener(this)
    }

    private fun setupOptionsMenu() {
        // The popup is built anew on every tap, and its entries appear in the order they are added
        // here.
        mView.btOptionsMenu.setOnClickListener { view ->
            val menu = PopupMenu(view.context, view)
            menu.menu.add(getString(R.string.string_export_categories)).setOnMenuItemClickListener {
                exportsCategoriesAsCsv(view)
                true
            }
            menu.menu.add(getString(R.string.string_import_categories)).setOnMenuItemClickListener {
                Snackbar.make(view, "TO BE UPDATED", Snackbar.LENGTH_SHORT).show()
                true
            }
            menu.menu.add(getString(R.string.string_create_category)).setOnMenuItemClickListener {
                openNewCategoryDialog()
                true
            }

            menu.menu.add(getString(R.string.string_export_items)).setOnMenuItemClickListener {
                exportsItemsAsCsv(view)
                true
            }
            menu.menu.add(getString(R.string.string_import_items)).setOnMenuItemClickListener {
                Snackbar.make(view, "TO BE UPDATED", Snackbar.LENGTH_SHORT).show()
                true
            }
            menu.menu.add(getString(R.string.string_create_item)).setOnMenuItemClickListener {
                openNewItemDialog()
                true
            }
            menu.show()
        }
        // The snackbar confirms only that the request was made; the refreshed data reaches the
        // grids later through dataChanged.
        mView.btRefreshMenu.setOnClickListener { view ->
            ItemManager.refreshCategoriesAndItemsFromServer(view.context)
            Snackbar.make(
                view, getString(R.string.string_products_refresh_requested_from_server),
                Snackbar.LENGTH_SHORT
            ).show()
        }
        mView.btTestKot.setOnClickListener { view ->
            if (mSelectedCategory?.kitchenIp == null) {
                AlertHelper.toast(view.context, getString(R.string.string_empty_kot_ip))
                return@setOnClickListener
            }
            val textInByteToPrint = getTestKotTicket(mSelectedCategory)
            PortPrinterManager.print(
                textInByteToPrint, mSelectedCategory?.kitchenIp!!
            )
            // Shown once print returns without throwing; no printer response is read here.
            AlertHelper.toast(
                view.context,
                getString(R.string.string_print_command_sent_successfully)
            )
        }
    }

    /**
     * Concatenates the printer control sequences from Const.Print with text converted by
     * Utils.toBytes: a centred, larger "KOT TEST" heading, then a return to left alignment and
     * size 0 for the category lines. Order matters, because each control sequence changes the
     * formatting of all the text after it. The parameter shadows the field of the same name, and a
     * null name or IP is printed as the text "null".
     */
    private fun getTestKotTicket(mSelectedCategory: Category?): ByteArray {
        return Const.Print.CHARS_SIZE_1_CHARS + Const.Print.ALIGN_CENTER +
                Utils.toBytes("KOT TEST\n") +
                Const.Print.ALIGN_LEFT +
                Const.Print.CHARS_SIZE_0_CHARS +
                Utils.toBytes("\n") +
                Utils.toBytes("CATEGORY: ${mSelectedCategory?.name}\n") +
                Utils.toBytes("KOT IP: ${mSelectedCategory?.kitchenIp} \n\n")
    }

    private fun openNewCategoryDialog() {
        // A detached fragment has no context, and then the dialog is silently not shown.
        context?.let {
            CategoryFormDialog(it).show()
        }
    }

    private fun openNewItemDialog() {
        context?.let {
            ItemFormDialog(it, null).show()
        }
    }

    private fun exportsItemsAsCsv(view: View) {
        context?.let {
            // A null result from the export means failure and shows the short-lived error
            // snackbar. Otherwise an indefinite snackbar stays up until the user chooses Share.
            ItemManager.exportItemsAsCsv(it)?.let { exportedCsv ->
                Snackbar.make(
                    view, it.getString(R.string.string_successfully_exported_as_csv),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction("Share") {
                    // The title is stamped with the current time in milliseconds since the epoch,
                    // taken when Share is tapped rather than when the export ran.
                    val exportTitle = "Items details exported at ${Date().time}"
                    CsvHelper.shareCsv(view, exportedCsv, exportTitle)
                }.show()
            } ?: kotlin.run {
                Snackbar.make(
                    view, it.getString(R.string.string_failed_to_export_as_csv),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun exportsCategoriesAsCsv(view: View) {
        context?.let {
            // Follows the same success and failure handling as exportsItemsAsCsv, but uses the
            // category export.
            ItemManager.exportCategoriesAsCsv(it)?.let { exportedCsv ->
                Snackbar.make(
                    view, it.getString(R.string.string_successfully_exported_as_csv),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction("Share") {
                    val exportTitle = "Categories exported at ${Date().time}"
                    CsvHelper.shareCsv(view, exportedCsv, exportTitle)
                }.show()
            } ?: kotlin.run {
                Snackbar.make(
                    view, it.getString(R.string.string_failed_to_export_as_csv),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        if (sender is ItemManager) {
            // Callbacks may arrive off the main thread, so adapter updates are posted to the UI
            // thread; if the fragment has no activity, the update is dropped.
            activity?.runOnUiThread {
                mCategoriesAdapter.refreshCategoriesData()
                // Items are reloaded only while a category is selected; in the category view, only
                // the category grid refreshes.
                mSelectedCategory?.let { mItemsAdapter.refreshItemsData(it) }
            }
        }
    }

    /**
     * Swaps the visible grid from categories to items, then loads that category's items into the
     * item adapter.
     */
    private fun setCategorySelected(category: Category) {
        mSelectedCategory = category
        mView.tvTitle.text = category.name
        mView.rvCategories.visibility = View.GONE
        mView.rvItems.visibility = View.VISIBLE
        mItemsAdapter.refreshItemsData(category)
    }

    /**
     * Returns to the category grid. The item adapter keeps its old rows until the next selection
     * reloads them.
     */
    private fun clearSelectedCategory() {
        mSelectedCategory = null
        mView.tvTitle.text = getString(R.string.string_category)
        mView.rvCategories.visibility = View.VISIBLE
        mView.rvItems.visibility = View.GONE
    }

    /**
     * A null category means the user is going back to the category list, so the kitchen-ticket
     * controls are hidden.
     */
    override fun onCategorySelected(category: Category?) {
        if (category == null) {
            mView.btTestKot.visibility = View.GONE
            mView.layoutKitchenIp.visibility = View.GONE
            clearSelectedCategory()
        } else {
            setCategorySelected(category)
            // The kitchen IP row and the test button are made visible only for categories that
            // have a kitchenIp.
            if (category.kitchenIp != null) {
                mView.tvCategoryKitchenIp.text = category.kitchenIp
                mView.layoutKitchenIp.visibility = View.VISIBLE
                mView.btTestKot.visibility = View.VISIBLE
            }
        }
    }
}
