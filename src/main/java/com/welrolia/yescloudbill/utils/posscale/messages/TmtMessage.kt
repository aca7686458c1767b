/*
 * Builds the bill format download message for a scale. Each BillFormatUpdate becomes one
 * "TMT\tkey\ttext\t" request parameter, in list order. After the message is sent,
 * processSentMessage passes the same update list to PosScalesManager so it can track those pending
 * updates. The updates must be supplied through the first constructor for that hand-off to carry
 * anything.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.managers.print.format.BillFormat
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.utils.posscale.models.BillFormatUpdate
import com.welrolia.yescloudbill.utils.posscale.models.PosScaleBillFormat

/// Bill format/footer program
class TmtMessage : Message {

    /**
     * Kept so that processSentMessage reports the same updates that were turned into
     * requestParams. It stays empty when the second constructor is used.
     */
    private var updates: List<BillFormatUpdate> = listOf()

    constructor(type: Type, received: Boolean, updates: List<BillFormatUpdate>): this(
        type = type, category = Category.TMT, received = received, waitForResponse = false) {
        this.updates = updates
        // There is one string per update, in matching order. This replaces whatever the delegated
        // constructor set.
        this.requestParams = updates.map {getTmtMessage(it.billFormat)}.toMutableList()
    }

    constructor(type: Type, category: Category, received: Boolean, requestParams: MutableList<String> = mutableListOf(), waitForResponse: Boolean = false): super(
        type = type, category = category, received = received, requestParams = requestParams, waitForResponse = waitForResponse)

    override fun processSentMessage() {
        // Called after sending. For a message built with the second constructor, this passes an
        // empty list.
        PosScalesManager.updatePendingBillFormatUpdates(updates)
    }

    private fun getTmtMessage(billFormat: PosScaleBillFormat): String {
        // A null text is inserted as the literal "null", because that is how Kotlin string
        // templates render null.
        return "TMT\t${billFormat.key}\t${billFormat.text}\t"
    }

    companion object {
        /**
         * With no argument, this uses PrintFormatManager's current format. It produces 11 entries
         * with keys 0, 4 to 11, 20 and 21, each paired with the field shown beside it.
         */
        fun getDwlAllFormatMessage(billFormat: BillFormat? = null): TmtMessage {
            val format = billFormat ?: PrintFormatManager.getBillFormat()
            val list = mutableListOf<BillFormatUpdate>()
            list.add(BillFormatUpdate(PosScaleBillFormat(0, format.shopName)))
            list.add(BillFormatUpdate(PosScaleBillFormat(4, format.address1)))
            list.add(BillFormatUpdate(PosScaleBillFormat(5, format.address2)))
            list.add(BillFormatUpdate(PosScaleBillFormat(6, format.address3)))
            list.add(BillFormatUpdate(PosScaleBillFormat(7, format.address4)))
            list.add(BillFormatUpdate(PosScaleBillFormat(8, format.telNo)))
            list.add(BillFormatUpdate(PosScaleBillFormat(9, format.tin)))
            list.add(BillFormatUpdate(PosScaleBillFormat(10, format.footer1)))
            list.add(BillFormatUpdate(PosScaleBillFormat(11, format.footer2)))

            list.add(BillFormatUpdate(PosScaleBillFormat(20, format.shopNameForTaxQR)))
            list.add(BillFormatUpdate(PosScaleBillFormat(21, format.trnForTaxQR)))
            return TmtMessage(Message.Type.DWL, false, list)
        }
    }

}
