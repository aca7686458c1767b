/*
 * Turns item updates into PLU lines for a scale. The second constructor expands each
 * MachineItemUpdate into one tab-separated line per item, stores the lines in requestParams and
 * keeps the updates so processSentMessage can hand them to PosScalesManager. Each line is a fixed
 * sequence of positional fields. Most slots are constants. Prices and quantities are written as an
 * integer, a comma and a digit count. Optional advanced data fills the text and weight slots. The
 * companion builds the DWL variant for a machine.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.posscale.ConnectionHandler
import com.welrolia.yescloudbill.utils.posscale.models.ItemAdvanced
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import com.welrolia.yescloudbill.utils.posscale.models.MachineItemUpdate
import com.welrolia.yescloudbill.utils.posscale.models.Subscription

class PluMessage : Message {

    /**
     * Kept only so processSentMessage can report them. It stays empty when the first constructor
     * is used.
     */
    private var updates: List<MachineItemUpdate> = listOf()

    constructor(
        type: Type,
        category: Category,
        received: Boolean,
        requestParams: MutableList<String> = mutableListOf(),
        waitForResponse: Boolean = false
    ) : super(type, category, received, requestParams, waitForResponse)

    constructor(type: Type, received: Boolean, updates: List<MachineItemUpdate>, handler: ConnectionHandler) : this(
        type, Category.PLU, received) {
        this.updates = updates
        // A missing subscription yields no lines for that update. With no subscription at all,
        // requestParams ends up empty instead of the constructor failing.
        requestParams = updates.flatMap { update ->
            val subscription = handler.mSubscription ?: run {
                println("Subscription not found")
                return@flatMap emptyList<String>()
            }
            // No item on the update means all items of the subscription
            val items = update.item?.let { listOf(it) }?: PosScalesManager.getItemList(subscription)
            items.map { item ->
                getItemPluMessage(item, subscription)
            }
        }.toMutableList()
    }

    override fun processSentMessage() {
        PosScalesManager.updatePendingPluUpdates( this.updates)
    }

    private fun getItemPluMessage(item: Item, subscription: Subscription): String {
        val preference = TaxManager.taxPreference
        // The price is in hundredths, rounded to a whole number and followed by ",2" in the line:
        // 12.5 becomes "1250", so the field reads "1250,2". The tax on the next line uses the same
        // scaling.
        val price = String.format("%.0f", item.price * 100)
        val tax = String.format("%.0f", item.tax * 100)
        val itemAdvanced = PosScalesManager.getItemAdvanced(item, subscription)
        // Field order is positional. The unit flag is 2 for "Pcs" and 1 otherwise. Both helpers
        // expand into several tab-separated fields, so adding or removing a slot shifts every
        // later one.
        return "PLU" + "\t" +
                "${item.plu}" + "\t" +
                "${item.id}" + "\t" +
                "${item.ean}" + "\t" +
                (if (item.unit == "Pcs") 2 else 1) + "\t" +
                "${price},2" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "9" + "\t" +
                "${item.name}"+ "\t" +
                "${getItemAdditionalText(itemAdvanced)}" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "8" + "\t" +
                "127" + "\t" +
                "${getSupportedWeightRange(itemAdvanced)}" + "\t" +
                "0" + "\t"  +
                "127" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "0" + "\t" +
                "127" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "0" + "\t" +
                "127" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "0,0" + "\t" +
                "${preference}" + "\t" +
                "${tax}" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "${item.name}" + "\t" +
                "0" + "\t" +
                "0" + "\t" +
                "0"
    }

    private fun getItemAdditionalText(itemAdvanced: ItemAdvanced?): String {
        // Both branches produce seven fields. Six tabs give seven empty fields, matching text1 to
        // text7, so the line keeps the same field count with or without advanced data.
        return if (itemAdvanced==null) {
            "\t\t\t\t\t\t"
        } else {
            with(itemAdvanced) {
                "${text1}\t${text2}\t${text3}\t${text4}\t${text5}\t${text6}\t${text7}"
            }
        }
    }

    private fun getSupportedWeightRange(itemAdvanced: ItemAdvanced?): String {
        if (itemAdvanced==null) {
            return "0,0\t0,0\t0,0"
        } else {
            with(itemAdvanced) {
                // Quantities are multiplied by 1000 and rounded: a minQuantity of 0.25 gives
                // "250,0". The third field is always "0,0", as in the null case.
                val min = String.format("%.0f", minQuantity*1000)
                val max = String.format("%.0f", maxQuantity*1000)
                return "$min,0\t$max,0\t0,0"
            }
        }
    }

    companion object {

        fun getDwlAllItemsMessage(machine: Machine, handler: ConnectionHandler): PluMessage {
            // Builds a DWL message from a single update for the machine. The PLU lines themselves
            // come from the constructor above, using the handler's subscription.
            return PluMessage(Type.DWL, false, listOf(MachineItemUpdate(machine)), handler)
        }

    }

}
