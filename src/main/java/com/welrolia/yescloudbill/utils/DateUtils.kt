/*
 * Formats dates and times into fixed text patterns, computes day boundaries, and opens date and
 * time pickers that hand a Calendar to a callback. Each formatter is built per call with the
 * default locale and time zone, so none is shared between callers.
 */
package com.welrolia.yescloudbill.utils

import android.app.TimePickerDialog
import android.content.Context
import com.welrolia.yescloudbill.views.dialogs.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * The quoted 'Z' is written as a literal letter; this pattern and the next are the same
     * string.
     */
    private const val NUMBER_ONLY_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val NUMBER_ONLY_FORMAT_IST = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val DATE_ONLY_FORMAT = "dd-MM-yyyy"
    private const val DATE_ISO_FORMAT = "yyyy-MM-dd"
    /**
     * Twelve-hour clock with marker, for example 3:05 PM.
     */
    private const val TIME_ONLY_FORMAT = "h:mm aa"

    fun getFormattedDate(time: Date): String {
        val formatter = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.getDefault())
        return formatter.format(time)
    }

    fun getFormattedDate(): String {
        return getFormattedDate(Date())
    }
    fun getFormattedTime(time: Date): String {
        val formatter = SimpleDateFormat(TIME_ONLY_FORMAT, Locale.getDefault())
        return formatter.format(time)
    }
    fun getFormattedDateTime(time: Date): String {
        return getFormattedDate(time) + " " + getFormattedTime(time)
    }

    fun getFormattedDateTime(): String {
        return getFormattedDateTime(Date())
    }

    fun getDateTimeInNumberOnlyFormat(time: Date): String {
        val formatter = SimpleDateFormat(NUMBER_ONLY_FORMAT, Locale.getDefault())
        return formatter.format(time)
    }

    fun getDateTimeInNumberOnlyFormatIST(time: Date): String {
        val formatter = SimpleDateFormat(NUMBER_ONLY_FORMAT_IST, Locale.getDefault())
        return formatter.format(time)
    }

    /**
     * Copies the instant into a fresh Calendar and zeroes the clock fields, leaving the caller's
     * Calendar unchanged; 14:35:20.500 becomes 00:00:00.000 of the same day.
     */
    fun getStartOfDay(calendar: Calendar): Calendar {
        val startOfDay = Calendar.getInstance()
        startOfDay.time = calendar.time
        startOfDay.set(Calendar.HOUR_OF_DAY, 0)
        startOfDay.set(Calendar.MINUTE, 0)
        startOfDay.set(Calendar.SECOND, 0)
        startOfDay.set(Calendar.MILLISECOND, 0)
        return startOfDay
    }

    /**
     * Sets the last millisecond of the day, 23:59:59.999, so together with getStartOfDay it bounds
     * a whole day inclusively.
     */
    fun getEndOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.time
    }

    fun showDatePicker(context: Context, listener: (Calendar) -> Unit) {
        val dialog = DatePickerDialog(context, listener)
        dialog.show()
    }

    /**
     * Presets a 12-hour picker to now; on confirm, hour and minute are set on a Calendar holding
     * today's date and the seconds from when it opened, and that instance goes to the listener.
     */
    fun showTimePicker(context: Context, listener: (Calendar) -> Unit) {
        val calendar = Calendar.getInstance()
        val dialog = TimePickerDialog(context, { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            listener(calendar)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        dialog.show()
    }

    fun getIsoDateFormat(time: Date): String {
        val formatter = SimpleDateFormat(DATE_ISO_FORMAT, Locale.getDefault())
        return formatter.format(time)
    }

    fun dateToCalendar(date: Date): Calendar = Calendar.getInstance().also { it.time = date }

}
