package com.welrolia.yescloudbill.views.custom

import android.content.Context
import android.util.AttributeSet

/**
 * A secondary action button. Behaves as WelroliaButton; its look comes from the layout.
 */
open class WelroliaSecondaryButton : WelroliaButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
