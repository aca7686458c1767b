/*
 * Creates a new item or edits an existing one, depending on whether an Item was passed in. In edit
 * mode the form is filled from that item and its PLU field is locked. On save, the fields are
 * parsed and then checked in a fixed order (name, category, unit, price), and the first failure
 * gets focus and an error. When all checks pass, the values go to ItemManager.createOrUpdateItem,
 * and the dialog closes from the callback passed to it. The EAN field can also be filled by a
 * barcode scan: openScanner registers this dialog with ScannerManager, and onNewCode or onStop
 * removes it again.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.integration.android.IntentIntegrator
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.ScannerManager
import com.welrolia.yescloudbill.models.Category
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.Utils

class ItemFormDialog(private val mContext: Context, private val mItem: Item?) : Dialog(mContext), ScannerManager.Listener {
    /**
     * Loaded once, when the dialog is built, and used as the dropdown's backing list; ArrayAdapter
     * shows each Category through its toString.
     */
    private var mCategories: List<Category> = ItemManager.getCategories()
    /**
     * Set only by picking an entry in the dropdown or by populateItemEditData, so typed category
     * text alone never passes the save check.
     */
    private var mSelectedCategory: Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_new_item)
        var width = Const.DIALOG_LANDSCAPE_WIDTH
        // Portrait fills the screen width, while landscape uses the fixed width from Const.
        if (!Utils.isLandscape(context)) width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        setupViews()
        setupListeners()
    }

    override fun onStop() {
        super.onStop()
        // Drops any registration made by openScanner that onNewCode did not already remove before
        // the dialog stopped.
        ScannerManager.removeListener(this)
    }

    private fun setupViews() {
        val adapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, mCategories)
        (findViewById<View>(R.id.etIemCategory) as AutoCompleteTextView).setAdapter(adapter)
        // A non-null mItem means edit mode, which sets the update title and prefills the fields.
        if (mItem != null) {
            (findViewById<View>(R.id.itemLayoutTitle) as AppCompatTextView).text = context!!.getString(R.string.string_update_item)
            populateItemEditData()
        } else {
            (findViewById<View>(R.id.itemLayoutTitle) as AppCompatTextView).text = context!!.getString(R.string.string_create_new_item)
        }
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btSaveItem).setOnClickListener {
            val ean = (findViewById<View>(R.id.etEan) as AppCompatEditText).text.toString()
            // A blank or non-numeric PLU becomes 0; in edit mode the field is disabled and still
            // holds the item's own PLU.
            val plu = (findViewById<View>(R.id.etItemPlu) as TextInputEditText).text.toString().toIntOrNull() ?: 0
            val itemName = (findViewById<View>(R.id.etItemName) as TextInputEditText).text.toString()
            // Price has no default, so a null here fails validation below; mrp, cost, tax and
            // stock fall back to 0f, so a blank MRP is saved as 0.
            val price = (findViewById<View>(R.id.etPrice) as AppCompatEditText).text.toString().toFloatOrNull()
            val mrp = (findViewById<View>(R.id.etMrp) as AppCompatEditText).text.toString().toFloatOrNull() ?: 0f
            val cost = (findViewById<View>(R.id.etCost) as AppCompatEditText).text.toString().toFloatOrNull() ?: 0f
            val tax = (findViewById<View>(R.id.etTax) as AppCompatEditText).text.toString().toFloatOrNull() ?: 0f
            val stock = (findViewById<View>(R.id.etStock) as AppCompatEditText).text.toString().toFloatOrNull() ?: 0f
            val isSyncable = (findViewById<View>(R.id.cbSyncEnabled) as AppCompatCheckBox).isChecked
            val isCanSale = (findViewById<View>(R.id.cbCanSale) as AppCompatCheckBox).isChecked
            var unit = ""
            // The unit comes only from the two radio buttons, and checking either one hides the
            // unit error label before the checks below run.
            if ((findViewById<View>(R.id.radioButtonKg) as RadioButton).isChecked
                    || (findViewById<View>(R.id.radioButtonPcs) as RadioButton).isChecked) {
                (findViewById<View>(R.id.error_item_unit) as AppCompatTextView).visibility = View.GONE
                unit = if ((findViewById<View>(R.id.radioButtonKg) as RadioButton).isChecked) "Kg" else "Pcs"
            }
            // Only the first failing check is reported; for example, with an empty name and no
            // category, only the name field shows an error.
            if (itemName == "") {
                (findViewById<View>(R.id.etItemName) as TextInputEditText).requestFocus()
                (findViewById<View>(R.id.etItemName) as TextInputEditText).error = context!!.getString(R.string.string_should_not_be_empty)
                return@setOnClickListener
            } else if (mSelectedCategory == null) {
                (findViewById<View>(R.id.etIemCategory) as AutoCompleteTextView).requestFocus()
                (findViewById<View>(R.id.etIemCategory) as AutoCompleteTextView).error = context!!.getString(R.string.string_category_should_be_selected)
                return@setOnClickListener
            } else if (unit == "") {
                (findViewById<View>(R.id.radioButtonKg) as RadioButton).requestFocus()
                (findViewById<View>(R.id.error_item_unit) as AppCompatTextView).visibility = View.VISIBLE
                return@setOnClickListener
            } else if (price == null) {
                (findViewById<View>(R.id.etPrice) as AppCompatEditText).requestFocus()
                (findViewById<View>(R.id.etPrice) as AppCompatEditText).error = context!!.getString(R.string.string_should_not_be_empty)
                return@setOnClickListener
            } else {
                // Id 0 is passed for a new item and the existing id for an edit; the dialog is
                // dismissed only from the trailing lambda given to createOrUpdateItem.
                ItemManager.createOrUpdateItem(mContext, mSelectedCategory!!.id, if (mItem != null) mItem.id else 0,
                        plu, ean, itemName, price, mrp, unit, cost,
                        tax, stock, isSyncable, isCanSale) { dismiss() }
            }
        }

        findViewById<View>(R.id.btCancel).setOnClickListener { dismiss() }

        // A click opens the full list without any text having to be typed first.
        findViewById<View>(R.id.etIemCategory).setOnClickListener { (findViewById<View>(R.id.etIemCategory) as AutoCompleteTextView).showDropDown() }

        (findViewById<View>(R.id.etIemCategory) as AutoCompleteTextView).setOnItemClickListener { adapterView, view, i, l ->
            // The position is in the list as filtered by the typed text, so the entry is read
            // from the dropdown itself.
            mSelectedCategory = adapterView.getItemAtPosition(i) as Category
        }

        // The scanned code arrives later through onNewCode, not as a return value.
        findViewById<View>(R.id.barcodeScannerButton).setOnClickListener { openScanner() }
    }

    private fun populateItemEditData() {
        if (mItem != null) {
            // The lookup result may be null (note the safe call on name); then mSelectedCategory
            // stays null and the user must pick a category before saving.
            val category = ItemManager.getCategory(mItem.categoryId)
            if (mItem.unit == "Kg") {
                (findViewById<View>(R.id.rgUnit) as RadioGroup).check(R.id.radioButtonKg)
            } else {
                (findViewById<View>(R.id.rgUnit) as RadioGroup).check(R.id.radioButtonPcs)
            }
            (findViewById<View>(R.id.etItemPlu) as TextInputEditText).isEnabled = false
            (findViewById<View>(R.id.etItemPlu) as TextInputEditText).setText(java.lang.String.valueOf(mItem.plu))
            (findViewById<View>(R.id.etIemCategory) as AutoCompleteTextView).setText(category?.name, false)
            mSelectedCategory = category
            (findViewById<View>(R.id.etEan) as AppCompatEditText).setText(mItem.ean)
            (findViewById<View>(R.id.etItemName) as TextInputEditText).setText(mItem.name)
            (findViewById<View>(R.id.etPrice) as AppCompatEditText).setText(java.lang.String.valueOf(mItem.price))
            (findViewById<View>(R.id.etMrp) as AppCompatEditText).setText(java.lang.String.valueOf(mItem.mrp))
            (findViewById<View>(R.id.etCost) as AppCompatEditText).setText(java.lang.String.valueOf(mItem.cost))
            (findViewById<View>(R.id.etTax) as AppCompatEditText).setText(java.lang.String.valueOf(mItem.tax))
            (findViewById<View>(R.id.etStock) as AppCompatEditText).setText(java.lang.String.valueOf(mItem.stock))
            (findViewById<View>(R.id.cbSyncEnabled) as AppCompatCheckBox).isChecked = mItem.isSyncEnabled
            (findViewById<View>(R.id.cbCanSale) as AppCompatCheckBox).isChecked = mItem.canSale
        }
    }

    private fun openScanner() {
        // Registers before the scan starts, so the result can be routed back to onNewCode.
        ScannerManager.setListener(this)
        // Requires the dialog to have been built with an Activity context, or this cast throws.
        val integrator = IntentIntegrator(mContext as Activity)
        // Limits scanning to one-dimensional barcode formats, using camera 0 with a beep on a
        // successful read.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
        integrator.setPrompt(context!!.getString(R.string.string_scan_a_barcode))
        integrator.setCameraId(0)
        integrator.setBeepEnabled(true)
        integrator.initiateScan()
    }

    /**
     * Handles one code only: it writes the code into the EAN field and unregisters, so later scans
     * need another press of the scanner button.
     */
    override fun onNewCode(code: String) {
        (findViewById<View>(R.id.etEan) as AppCompatEditText).setText(code)
        ScannerManager.removeListener(this)
    }
}
