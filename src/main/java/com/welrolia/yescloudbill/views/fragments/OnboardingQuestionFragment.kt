/*
 * Shows a yes/no question screen. The caller sets the question, an optional description, an
 * optional negative label and the two callbacks before the view is created. onCreateView copies
 * these values into the layout once, so changing them later does not update a view that already
 * exists.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R

class OnboardingQuestionFragment : Fragment() {
    private lateinit var mView: View
    var question: String = ""
    /**
     * When this is null the description view is hidden; an empty string still shows it, with no
     * text.
     */
    var description: String? = null
    /**
     * A null listener leaves its button tappable but doing nothing.
     */
    var positiveListener: (() -> Unit)? = null
    var negativeListener: (() -> Unit)? = null

    // Button labels fall back to string resources, which are only available once attached
    private val positiveButton: String
        get() = getString(R.string.string_yes)
    /**
     * When this is null, the negativeButton getter falls back to the string_no resource.
     */
    private var negativeButtonText: String? = null
    /**
     * Reading this before the fragment is attached, with no custom text set, calls getString and
     * needs an attached fragment.
     */
    var negativeButton: String
        get() = negativeButtonText ?: getString(R.string.string_no)
        set(value) {
            negativeButtonText = value
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_onboarding_question, container, false)
        mView.findViewById<AppCompatTextView>(R.id.tvQuestion).text = question
        if (description == null) {
            mView.findViewById<AppCompatTextView>(R.id.tvDescription).visibility = View.GONE
        } else {
            mView.findViewById<AppCompatTextView>(R.id.tvDescription).visibility = View.VISIBLE
            mView.findViewById<AppCompatTextView>(R.id.tvDescription).text = description
        }
        // The positive label is always the string_yes resource because positiveButton has no
        // setter.
        mView.findViewById<AppCompatButton>(R.id.btPositive).text = positiveButton
        mView.findViewById<AppCompatButton>(R.id.btNegative).text = negativeButton

        mView.findViewById<AppCompatButton>(R.id.btPositive).setOnClickListener {
            positiveListener?.invoke()
        }

        mView.findViewById<AppCompatButton>(R.id.btNegative).setOnClickListener {
            negativeListener?.invoke()
        }

        return mView
    }
}
