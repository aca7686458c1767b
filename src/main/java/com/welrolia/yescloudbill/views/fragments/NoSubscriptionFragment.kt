/*
 * Shows the message it was constructed with and a button that opens WhatsApp support.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.utils.WhatsappUtils
import com.welrolia.yescloudbill.views.custom.WelroliaButton

/**
 * The message comes only from the constructor, and onCreateView writes it into tvMessage.
 */
class NoSubscriptionFragment(val message:String) : Fragment() {

    private lateinit var mView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_manage_no_subscription, container, false)
        mView.findViewById<AppCompatTextView>(R.id.tvMessage).text = message
        // The tapped view is the only argument handed to the support helper.
        mView.findViewById<WelroliaButton>(R.id.btAction).setOnClickListener { WhatsappUtils.openWhatsappSupport(it) }
        return mView
    }
}
