/*
 * Shows the live weight from BluetoothScaleManager and, when a stable reading arrives, applies it
 * as the quantity of the cart's selected item. The fragment listens to the scale manager only
 * between onStart and onStop. Every notification refreshes the shown weight, but only
 * stable-weight notifications go on to change the cart. A ConfigManager flag decides whether the
 * weight is set directly or first confirmed in ConfirmWeightDialog.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.BluetoothScaleManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.views.dialogs.ConfirmWeightDialog
import com.welrolia.yescloudbill.weightFormat
import kotlinx.android.synthetic.main.fragment_scale_weight_display.view.*
import org.jetbrains.anko.runOnUiThread

class ScaleWeightDisplayFragment: Fragment(), BaseManager.Listener {

    private lateinit var mView: View
    private lateinit var mConfirmDialog: ConfirmWeightDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_scale_weight_display, container, false)
        // One dialog is created per view and reused for every stable reading.
        mConfirmDialog = ConfirmWeightDialog(mView.context)
        refreshWeight()
        return mView
    }

    override fun onStart() {
        super.onStart()
        BluetoothScaleManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        BluetoothScaleManager.removeListener(this)
    }

    private fun refreshWeight() {
        // A missing reading is shown as 0, so the display always has a value.
        mView.tvWeight.text = weightFormat(BluetoothScaleManager.getWeight() ?: 0f)
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        context?.runOnUiThread {
            refreshWeight()
            // Type 1: new scale reading; apply a stable weight to the selected item sold by Kg
            if (type == BluetoothScaleManager.NOTIFICATION_TYPE_STABLE_WEIGHT) {
                val selectedItem = CartManager.mSelectedItem
                // The safe calls give null when no item is selected, so the check fails and
                // nothing is applied. Only items whose unit is exactly "Kg" take scale weights.
                if (selectedItem?.item?.unit == "Kg") {
                    val weight = BluetoothScaleManager.getStableWeight()
                    // Null, zero and negative stable weights are ignored, so an empty scale never
                    // sets a quantity of 0.
                    if (weight != null && weight > 0){
                        if (ConfigManager.bluetoothScaleWeightConfirmationRequired) {
                            mConfirmDialog.show(selectedItem, weight)
                        } else {
                            CartManager.setQty(selectedItem, weight)
                        }
                    }
                }
            }
        }
    }

}
