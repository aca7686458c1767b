/*
 * Shows a fixed layout with no logic of its own; newInstance gives callers a new instance typed as
 * Fragment.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R

/**
 * Placeholder for a page that is not available in this version.
 */
class ToBeUpdatedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_to_be_updated, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): Fragment = ToBeUpdatedFragment()
    }
}
