/*
 * Shows a TextView with the given text, or hides it with GONE when the text is null or empty.
 */
package com.welrolia.yescloudbill.utils

import android.view.View
import android.widget.TextView

object TextViewUtils {

    fun setTextOrHide(tv: TextView, str: String?) {
        if(str==null || str.isEmpty()){
            tv.visibility = View.GONE
        }else{
            tv.visibility = View.VISIBLE
            tv.text = str
        }
    }
}
