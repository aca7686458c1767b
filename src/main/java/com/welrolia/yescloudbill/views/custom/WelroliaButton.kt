/*
 * A button that blocks double taps: after each click whose listener leaves it enabled, it disables
 * itself for one second. A Timer then re-enables it on the UI thread. If the listener disables the
 * button itself, the button stays disabled until the caller enables it. setLoading separately
 * swaps the label for a loading text while disabled and restores the saved label afterwards.
 */
package com.welrolia.yescloudbill.views.custom

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import org.jetbrains.anko.runOnUiThread
import java.util.Timer
import java.util.TimerTask

open class WelroliaButton : AppCompatButton {
    private var buttonTextBackup: CharSequence? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { v ->
            listener?.onClick(v)
            // The listener disabled the button itself, so leave re-enabling to it
            if (!isEnabled) return@setOnClickListener

            // Block repeated clicks for a second
            this.isEnabled = false
            // This is a one-shot Timer for each click. It fires after 1000 ms, and cancelling it
            // inside run ends its background thread.
            val t = Timer()
            t.schedule(object : TimerTask() {
                override fun run() {
                    t.cancel()
                    // TimerTask runs on the timer thread, so the enabled flag is set through the
                    // context's UI thread, whether that context is an Activity or not.
                    if (v.context is Activity) {
                        (v.context as Activity).runOnUiThread { enable() }
                    } else {
                        v.context.applicationContext.runOnUiThread { enable() }
                    }
                }

                fun enable() {
                    isEnabled = true
                }
            }, 1000)
        }
    }

    fun setLoading(isLoading: Boolean, loadingText: String = "Loading...") {
        if(isLoading) {
            isEnabled = false
            // The current label is kept until setLoading(false) puts it back and clears the
            // backup.
            buttonTextBackup = text
            text = loadingText
        } else {
            isEnabled = true
            text = buttonTextBackup
            buttonTextBackup = null
        }
    }
}
