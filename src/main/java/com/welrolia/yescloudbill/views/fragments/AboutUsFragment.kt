/*
 * Shows a static about screen: onCreateView inflates the layout, then setUpViews fills the
 * organisation name, address lines and web label from string resources and attaches click handlers
 * to the link views. Each tap passes a URL string resource to openWebUrl, which wraps it in an
 * ACTION_VIEW intent so the system opens it in whatever app handles that URI.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R

/**
 * A simple [Fragment] subclass.
 * Use the [AboutUsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AboutUsFragment : Fragment() {
    /**
     * Set once in onCreateView; setUpViews reads it, so any access before inflation throws an
     * uninitialized lateinit error.
     */
    private lateinit var mView: View

    companion object {
        @JvmStatic
        fun newInstance() = AboutUsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_about_us, container, false)
        // Must follow the inflate call, because setUpViews finds every view through mView.
        setUpViews()
        return mView
    }

    private fun setUpViews() {
        mView.findViewById<AppCompatTextView>(R.id.organisationName).apply {
            text = getString(R.string.organisation_name)
        }

        mView.findViewById<AppCompatTextView>(R.id.organisationAddress1).apply {
            text = getString(R.string.organisation_address1)
        }

        mView.findViewById<AppCompatTextView>(R.id.organisationAddress2).apply {
            text = getString(R.string.organisation_address2)
        }

        mView.findViewById<AppCompatTextView>(R.id.webUrl).apply {
            text = getString(R.string.WELROLIA_WEB)
        }

        // The visible label comes from WELROLIA_WEB, while a tap opens WELROLIA_WEB_URL, so the shown
        // text and the target are kept as separate strings.
        mView.findViewById<AppCompatTextView>(R.id.webUrl).apply {
            setOnClickListener {
                openWebUrl(getString(R.string.WELROLIA_WEB_URL))
            }
        }



        // These three views only get click handlers here; each opens its own URL resource through
        // openWebUrl.
        mView.findViewById<AppCompatTextView>(R.id.privacyPolicy).apply {
            setOnClickListener{
                openWebUrl(getString(R.string.PRIVACY_POLICY_WEB_URL))
            }
        }
        mView.findViewById<AppCompatTextView>(R.id.refundPolicy).apply {
            setOnClickListener{
                openWebUrl(getString(R.string.REFUND_POLICY_WEB_URL))
            }
        }
        mView.findViewById<AppCompatTextView>(R.id.termsAndCondition).apply {
            setOnClickListener{
                openWebUrl(getString(R.string.TERMS_AND_CONDITIONS_WEB_URL))
            }
        }


        mView.findViewById<AppCompatTextView>(R.id.appVersionName).apply {
            text = "2.6.31"
        }

    }

    /**
     * The string is parsed into a Uri without checks, and startActivity throws
     * ActivityNotFoundException if no installed app can handle the resulting intent.
     */
    private fun openWebUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        startActivity(intent)
    }
}
