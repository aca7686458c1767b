/*
 * Lets the user pick a Bluetooth scale and watch its weight. onCreateView inflates the layout,
 * fills the dropdown from BluetoothScaleManager.findScales and shows the current weight. A
 * dropdown choice is stored in ConfigManager, set in the manager, and then weight reading is
 * restarted. Between onStart and onStop the fragment is registered as a BaseManager listener, so
 * each dataChanged callback re-reads the weight. mBluetoothScales holds the list that the dropdown
 * positions index into.
 */
package com.welrolia.yescloudbill.views.fragments

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.BluetoothScaleManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import com.welrolia.yescloudbill.weightFormat
import org.jetbrains.anko.runOnUiThread

/**
 * A simple [Fragment] subclass.
 * Use the [BluetoothScaleManageFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BluetoothScaleManageFragment : Fragment(), BaseManager.Listener {
    private lateinit var mView: View

    /**
     * Kept in the same order as the adapter built in reloadScales, so dropdown position i maps
     * directly to a device; null until findScales first returns a list.
     */
    private var mBluetoothScales: List<BluetoothDevice>? = null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment BluetoothScaleManageFragment.
         */
        @JvmStatic
        fun newInstance() = BluetoothScaleManageFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_manage_bluetooth_scale, container, false)
        setUpViews()
        setListeners()
        return mView
    }

    /**
     * Registering here and removing in onStop limits weight callbacks to the started period, when
     * mView already exists.
     */
    override fun onStart() {
        super.onStart()
        BluetoothScaleManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        BluetoothScaleManager.removeListener(this)
    }

    private fun setUpViews() {
        mView.findViewById<AutoCompleteTextView>(R.id.selectBluetoothScale).apply {
            // The field stays empty when no scale is selected or the device reports no name.
            val name = BluetoothScaleManager.getSelectedScale()?.name ?: ""
            setText(name)
        }
        reloadScales()
        refreshWeight()
    }

    private fun refreshWeight() {
        val weight = BluetoothScaleManager.getWeight()
        mView.findViewById<AppCompatTextView>(R.id.tvWeightFromScale).apply {
            // Shows a dash when the manager has no weight yet.
            text = weight?.weightFormat() ?: "-"
        }
    }

    private fun setListeners() {
        mView.findViewById<AutoCompleteTextView>(R.id.selectBluetoothScale).apply {
            setOnClickListener {
                // Opens the full list on a tap instead of waiting for typed text to filter it.
                mView.findViewById<AutoCompleteTextView>(R.id.selectBluetoothScale).showDropDown()
            }

            setOnItemClickListener { adapterView, view, i, l ->
                val selectedScale = mBluetoothScales?.get(i)
                selectedScale?.let {
                    // Only the address is stored in config, while the manager receives the device
                    // object itself.
                    ConfigManager.selectedBluetoothScale = it.address
                    BluetoothScaleManager.setSelectedScale(it)
                    // Skipped when the fragment has no activity, since restartWeightReading needs
                    // one.
                    activity?.let{
                        BluetoothScaleManager.restartWeightReading(it)
                    }

                }
            }
        }

        mView.findViewById<WelroliaPrimaryButton>(R.id.btReloadScales).apply {
            setOnClickListener {
                reloadScales()
            }
        }

        mView.findViewById<WelroliaPrimaryButton>(R.id.btReloadScaleWeight).apply {
            setOnClickListener {
                refreshWeight()
            }
        }
        mView.findViewById<WelroliaPrimaryButton>(R.id.btRestartReadProcess).apply {
            setOnClickListener {
                BluetoothScaleManager.restartWeightReading(mView.context as Activity)
            }
        }
    }

    private fun reloadScales() {
        // If findScales returns null, the previous list and adapter are left unchanged.
        val scales = BluetoothScaleManager.findScales(context as Activity) ?: return
        mBluetoothScales = scales
        ArrayAdapter(
            mView.context,
            android.R.layout.simple_dropdown_item_1line,
            scales.map { it.name }).apply {
            mView.findViewById<AutoCompleteTextView>(R.id.selectBluetoothScale).setAdapter(this)
        }
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // runOnUiThread runs the refresh on the main thread, where views may be touched; once the
        // fragment is detached, context is null and the update is dropped.
        context?.runOnUiThread {
            refreshWeight()
        }
    }
}
