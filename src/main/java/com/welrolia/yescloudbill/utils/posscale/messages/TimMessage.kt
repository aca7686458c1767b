/*
 * Builds the date-and-time download message for a scale. The text is stamped from the current
 * clock in the machine's own timezone. It is sent without waiting for a reply and carries no other
 * parameters.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import com.welrolia.yescloudbill.utils.posscale.ConnectionHandler
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/// Date and time program
class TimMessage : Message {

    constructor(type: Type, received: Boolean, waitForResponse: Boolean): this(
        type, Category.TIM, received, mutableListOf(), waitForResponse)

    constructor(type: Type, category: Category, received: Boolean, requestParams: MutableList<String>, waitForResponse: Boolean): super(
        type = type, category = category, received = received, requestParams = requestParams, waitForResponse = waitForResponse)


    override fun processMessage(handler: ConnectionHandler) {

    }

    override fun processSentMessage() {

    }

    companion object {

        fun getTimeDwlMessage(machine: Machine): TimMessage {
            return TimMessage(Type.DWL, false, false).apply {
                requestParams = mutableListOf(getTimeMessageParams(machine))
            }
        }

        private fun getTimeMessageParams(machine: Machine): String {
            // A null timezone uses the device default. An ID that Java does not recognise gives
            // GMT, because that is what TimeZone.getTimeZone returns for unknown IDs.
            val zone = if (machine.timezone == null)
                TimeZone.getDefault()
            else
                TimeZone.getTimeZone(machine.timezone)
            // The result is "TIM", then two-digit year, month, day, hour, minute and second. The
            // fields other than the year have no zero padding, and each is followed by a tab.
            return "TIM\t${SimpleDateFormat("yy\tM\td\tH\tm\ts\t").apply {
                timeZone = zone
            }.format(Calendar.getInstance(zone).time)}"
        }
    }

}
