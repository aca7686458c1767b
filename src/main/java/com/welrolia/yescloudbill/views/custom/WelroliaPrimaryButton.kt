package com.welrolia.yescloudbill.views.custom

import android.content.Context
import android.util.AttributeSet

/**
 * The main action button of a screen. Behaves as WelroliaButton; its look comes from the layout.
 */
open class WelroliaPrimaryButton : WelroliaButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
