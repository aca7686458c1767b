/*
 * Shows the manage menu and turns a tap on any of its ten entries into a call to the host
 * activity, passing that entry's view id. The fragment keeps no state, and the activity decides
 * what each id opens.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.activities.MenuItemClickListener

class ManageMenuFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mView = inflater.inflate(R.layout.fragment_manage_menu, container, false)

        // The clicked view's own R.id is the selection key, so the activity must match on these
        // same ids.
        mView.findViewById<View>(R.id.products).setOnClickListener {
            openDetailsPage(R.id.products)
        }
        mView.findViewById<View>(R.id.pos_scale).setOnClickListener {
            openDetailsPage(R.id.pos_scale)
        }
        mView.findViewById<View>(R.id.bluetooth_scale).setOnClickListener {
            openDetailsPage(R.id.bluetooth_scale)
        }
        mView.findViewById<View>(R.id.kot).setOnClickListener {
            openDetailsPage(R.id.kot)
        }
        mView.findViewById<View>(R.id.licence).setOnClickListener {
            openDetailsPage(R.id.licence)
        }
        mView.findViewById<View>(R.id.settings).setOnClickListener {
            openDetailsPage(R.id.settings)
        }
        mView.findViewById<View>(R.id.printers).setOnClickListener {
            openDetailsPage(R.id.printers)
        }
        mView.findViewById<View>(R.id.salesperson).setOnClickListener {
            openDetailsPage(R.id.salesperson)
        }
        mView.findViewById<View>(R.id.paymentModes).setOnClickListener {
           openDetailsPage(R.id.paymentModes)
        }
        mView.findViewById<View>(R.id.about).setOnClickListener {
            openDetailsPage(R.id.about)
        }

        return mView
    }

    /**
     * The safe cast means that if the fragment has no activity, or the activity does not implement
     * MenuItemClickListener, the tap does nothing.
     */
    private fun openDetailsPage(id: Int) {
        (activity as? MenuItemClickListener)?.onManageItemSelected(id)
    }
}
