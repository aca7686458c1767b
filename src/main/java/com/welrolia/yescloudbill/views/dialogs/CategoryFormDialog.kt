/*
 * Creates a category or edits an existing one. When a category is given, its name and description
 * prefill the fields and its id goes with the save. Otherwise the fields start empty and id 0 is
 * sent. The save result comes back through a callback that either closes the dialog or keeps it
 * open with a snackbar.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.models.Category
import com.welrolia.yescloudbill.utils.Utils
import kotlinx.android.synthetic.main.dialog_new_category.*

class CategoryFormDialog(context: Context, val category: Category?) : Dialog(context) {
    // Used for a new category, with nothing to prefill.
    constructor(context: Context) : this(context, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_new_category)

        window?.setLayout(
            if (Utils.isLandscape(context)) Const.DIALOG_LANDSCAPE_WIDTH else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(true)
        populateCategoryDetails(category)
        setupListeners()
    }


    private fun setupListeners() {
        btSaveCategory.setOnClickListener {
            val name = etCategoryName.text.toString()
            val description = etDescription.text.toString()
            // Only an exactly empty name is rejected, and a name of only spaces passes. The error
            // is shown on the field and nothing is sent.
            if (name == "") {
                etCategoryName.requestFocus()
                etCategoryName.error = context.getString(R.string.string_should_not_be_empty)
                return@setOnClickListener
            }
            // A null result means the category was saved
            ItemManager.createOrUpdateCategory(context, category?.id ?: 0, name, description) { error ->
                if (error == null) dismiss()
                else Snackbar.make(
                    it, context.getString(R.string.string_create_failed), Snackbar.LENGTH_SHORT
                ).show()
            }
        }
        btCancel.setOnClickListener {
            dismiss()
        }
    }

    private fun populateCategoryDetails(category: Category?) {
        // A null category means a new one, so the fields stay empty.
        if (category == null) return
        etCategoryName.setText(category.name)
        etDescription.setText(category.description)
    }
}
