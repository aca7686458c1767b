/*
 * A callable that takes the next bill number and writes it as decimal text into the
 * etNextBillNumber field of the given SettingsFragment's view.
 */
package com.welrolia.yescloudbill.views.fragments

import androidx.appcompat.widget.AppCompatEditText
import com.welrolia.yescloudbill.R

internal class NextBillNumberListener(
        private val fragment: SettingsFragment
) : (Int) -> Unit{

    override fun invoke(nextBillNumber: Int) {
        fragment.mView.findViewById<AppCompatEditText>(R.id.etNextBillNumber).setText(nextBillNumber.toString())
    }
}
