/*
 * Runs a four-digit passcode entry screen. Digit buttons add to a string buffer, while clear and
 * backspace shorten it. After every change, four indicator views are redrawn as filled or hollow.
 * When the buffer reaches PASSWORD_LENGTH, the hosting activity is asked through Listener whether
 * to accept the code. On rejection, the indicator row shakes and the buffer is emptied after a
 * short delay. Every helper reads mView, so the layout must be inflated before listeners are set
 * or indicators are drawn.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R

class PassCodeFragment : Fragment() {

    private lateinit var mView: View
    /**
     * Digits entered so far. It never exceeds PASSWORD_LENGTH, because appendKeyChar checks the
     * length before adding.
     */
    private var mKeyboardString = ""
    private val PASSWORD_LENGTH = 4


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_passcode, container, false)
        // Both setup calls need mView assigned first, since reading an unset lateinit property
        // throws.
        setupView()
        setUpKeyboardListeners()
        return mView
    }

    /**
     * Starts every indicator as a hollow ring, which matches the empty buffer.
     */
    private fun setupView() {
        mView.apply {
            findViewById<View>(R.id.vPasswordFirstDigit).setBackgroundResource(R.drawable.button_bg_white_ring)
            findViewById<View>(R.id.vPasswordSecondDigit).setBackgroundResource(R.drawable.button_bg_white_ring)
            findViewById<View>(R.id.vPasswordThirdDigit).setBackgroundResource(R.drawable.button_bg_white_ring)
            findViewById<View>(R.id.vPasswordFourthDigit).setBackgroundResource(R.drawable.button_bg_white_ring)
        }
    }

    private fun setUpKeyboardListeners() {
        mView.apply {
            findViewById<AppCompatButton>(R.id.bt0).setOnClickListener {
               appendKeyChar('0')
            }
            findViewById<AppCompatButton>(R.id.bt1).setOnClickListener {
                appendKeyChar('1')
            }
            findViewById<AppCompatButton>(R.id.bt2).setOnClickListener {
                appendKeyChar('2')
            }
            findViewById<AppCompatButton>(R.id.bt3).setOnClickListener {
                appendKeyChar('3')
            }
            findViewById<AppCompatButton>(R.id.bt4).setOnClickListener {
                appendKeyChar('4')
            }
            findViewById<AppCompatButton>(R.id.bt5).setOnClickListener {
                appendKeyChar('5')
            }
            findViewById<AppCompatButton>(R.id.bt6).setOnClickListener {
                appendKeyChar('6')
            }
            findViewById<AppCompatButton>(R.id.bt7).setOnClickListener {
                appendKeyChar('7')
            }
            findViewById<AppCompatButton>(R.id.bt8).setOnClickListener {
                appendKeyChar('8')
            }
            findViewById<AppCompatButton>(R.id.bt9).setOnClickListener {
                appendKeyChar('9')
            }
            findViewById<AppCompatTextView>(R.id.btClear).setOnClickListener {
                clearKeyChars()
            }
            findViewById<AppCompatTextView>(R.id.btBackSpace).setOnClickListener {
                backSpaceKeyChar()
            }
        }
    }

    /**
     * With four digits held, extra presses are dropped but updateKeyValue still runs, so
     * attemptLogin is called again with the same four digits.
     */
    private fun appendKeyChar(keyChar : Char) {
        if (mKeyboardString.length < PASSWORD_LENGTH)
            mKeyboardString += keyChar

        updateKeyValue()
    }

    private fun backSpaceKeyChar() {
        if (mKeyboardString.isNotEmpty()) {
            // Removes only the last digit, e.g. "123" becomes "12". When the buffer is empty,
            // nothing changes.
            mKeyboardString = mKeyboardString.substring(0, mKeyboardString.length - 1)
        }

        updateKeyValue()
    }

    private fun clearKeyChars() {
        mKeyboardString = ""
        updateKeyValue()
    }

    /**
     * Indicator n is filled when the buffer holds at least n digits. For example, length 2 fills
     * the first two and leaves the third and fourth as rings. The fourth check is written inverted
     * but gives the same result.
     */
    private fun updateKeyValue() {
        mView.apply {
            findViewById<View>(R.id.vPasswordFirstDigit).setBackgroundResource(
                if (mKeyboardString.isNotEmpty()) R.drawable.button_bg_white_round else R.drawable.button_bg_white_ring
            )
            findViewById<View>(R.id.vPasswordSecondDigit).setBackgroundResource(
                if (mKeyboardString.length >= 2) R.drawable.button_bg_white_round else R.drawable.button_bg_white_ring
            )
            findViewById<View>(R.id.vPasswordThirdDigit).setBackgroundResource(
                if (mKeyboardString.length >= 3) R.drawable.button_bg_white_round else R.drawable.button_bg_white_ring
            )
            findViewById<View>(R.id.vPasswordFourthDigit).setBackgroundResource(
                if (mKeyboardString.length < 4) R.drawable.button_bg_white_ring else R.drawable.button_bg_white_round
            )
        }

        // A login attempt starts on any update that leaves the buffer full, including backspace or
        // clear only if they leave four digits, which they cannot.
        if (mKeyboardString.length == PASSWORD_LENGTH) {
            attemptLogin(mKeyboardString)
        }
    }

    private fun attemptLogin(passwordStr: String) {
        // The host activity must implement Listener. Otherwise an error is logged and the buffer
        // stays full with no reset.
        val listener = activity as? PassCodeFragment.Listener
            ?: run {
                Log.e("PassCodeFragment", "No listener for callback")
                return
            }

        // A true result means the code was accepted, and the buffer is left as it is.
        if (listener.handleLoin(passwordStr))
            return


        // The non-null assertion throws if the fragment has no view at this point.
        view!!.findViewById<LinearLayout>(R.id.layoutPasswordFilled).startAnimation(
            AnimationUtils.loadAnimation(
                context, R.anim.shake_animation
            )
        )

        // The buffer is cleared 250 ms later on the current thread's looper, so the filled
        // indicators stay shown while the shake starts.
        Handler().postDelayed({
            clearKeyChars()
        }, 250)

    }

    /**
     * Implemented by the host activity. handleLoin returns true to accept the entered code and
     * false to trigger the shake and reset.
     */
    interface Listener {
        fun handleLoin(password: String) : Boolean
    }
}
