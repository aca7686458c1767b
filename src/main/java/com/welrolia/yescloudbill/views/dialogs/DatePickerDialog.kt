/*
 * Shows a bare date picker preset to today and hands the chosen date to the listener as a
 * Calendar, closing as soon as a date is picked.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.DatePicker
import com.welrolia.yescloudbill.R
import java.util.Calendar

class DatePickerDialog(context: Context, val listener: (Calendar) -> Unit): Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_date_picker)
        window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(true)
        val calendar = Calendar.getInstance()
        findViewById<DatePicker>(R.id.datePicker).init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ) { _, year, monthOfYear, dayOfMonth ->
            calendar.set(year, monthOfYear, dayOfMonth)
            // The same Calendar instance is passed on each pick and keeps the current time of day.
            // Only year, zero-based month and day are replaced, e.g. picking 5 March sets month 2.
            listener.invoke(calendar)
            dismiss()
        }
    }
}
