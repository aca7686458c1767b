/*
 * Handles REP sales messages from a scale. For a DWL, processMessageDwl splits the joined request
 * parameters into bills ending at REE markers and parses each bill's header and item lines into
 * SaleLog values. It turns the ones whose PLU matches an item into saved CartItems, then records a
 * sale with its bill-level discount. An ASK instead queues an UPL request built by the companion,
 * asking for the bill after the last one stored for the machine. Nothing happens unless the
 * handler has a machine that supports sales.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import android.util.Log
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.posscale.ConnectionHandler
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import com.welrolia.yescloudbill.utils.posscale.models.SaleLog
import io.realm.RealmList
import java.util.Date
import kotlin.math.pow

/**
 * message to handle rep requests
 */
class RepMessage : Message {

    constructor(
        type: Type,
        category: Category,
        received: Boolean,
        requestParams: MutableList<String> = mutableListOf(),
        waitForResponse: Boolean = false
    ) : super(type, category, received, requestParams, waitForResponse)

    /**
     * Messages built this way start with no parameters and set waitForResponse to true.
     * getUploadRepMessage adds the bill number afterwards.
     */
    constructor(type: Type, received: Boolean) : this(type, Category.REP, received, mutableListOf(), true)

    override fun processMessage(handler: ConnectionHandler) {
        handler.mMachine?.let { machine ->
            if (machine.isSupportSales) {
                when (type) {
                    Type.DWL -> processMessageDwl(handler)
                    Type.ASK -> processMessageAsk(handler)
                    else -> {}
                }
            }
        }

    }

    private fun processMessageDwl(handler: ConnectionHandler) {
        val machine = handler.mMachine ?: return
        try {
            // Splitting on CRLF plus REE cuts the text into one piece per bill, and dropLast
            // removes whatever follows the final marker. Example: "A\r\nREE\r\nB\r\nREE" gives
            // ["A", "\r\nB", ""] and keeps the first two. Text without any marker yields one
            // piece, which is dropped, so no sale is processed.
            val saleTxtBucketList = requestParams.joinToString("\r\n")
                .trim()
                .split("\r\nREE")
            val saleTxtList = saleTxtBucketList.dropLast(1)

            for (saleTxt in saleTxtList) {
                processSaleEntry(machine, saleTxt)
            }
            // Runs even when single bills fail, because processSaleEntry catches its own errors.
            // Only an exception escaping the steps above skips it.
            PosScalesManager.updateLastSalesSyncToNow(machine)
        } catch (e: Exception) {
            Log.e(TAG, "Sales error: ${e.localizedMessage}")
            Log.e(TAG, "Sales details: $requestParams")
        }
    }

    private fun processSaleEntry(machine: Machine, saleTxt: String) {
        val saleTxtLines = saleTxt.trim().split("\r\n").toMutableList()

        try {
            // Header line: bill date fields followed by the bill number
            saleTxtLines.removeAt(0).trim().split("\t").apply {
                // The year field has two digits and is prefixed with "20". Date expects years
                // since 1900, so "24" becomes 2024 and then 124.
                val date = Date("20${get(1)}".toInt() - 1900,
                    get(2).toInt() - 1, // Month is 0 based
                    get(3).toInt(),
                    get(4).toInt(),
                    get(5).toInt(),
                    get(6).toInt())
                // The bill number later passed to createNewSale.
                val fid: Int = get(7).toInt()

                val saleLogs = mutableListOf<SaleLog>()
                for (saleItemTxt in saleTxtLines) {
                    val saleLog = getSaleLog(saleItemTxt)
                    // Lines that fail to parse come back null and are skipped without failing the
                    // bill.
                    if (saleLog!=null) saleLogs.add(saleLog)
                }
                // Bill-level discount line
                val billDiscount = saleLogs.find { it.plu==9999996 }?.total?: 0f

                val cartItems = RealmList<CartItem>()
                // Only logs whose PLU resolves to an item become cart items, and each one is saved
                // as it is built.
                for (saleLog in saleLogs) {
                    val item = getCartItem(saleLog)
                    if (item!=null) cartItems.add(item)
                }
                // Create sale
                PosScalesManager.createNewSale(machine, date, fid, cartItems)?.cart?.let { cart ->
                    CartManager.spreadAndSetBillLevelDiscount(cart, billDiscount)
                }
            }
        } catch (e: Exception) {
            // Any failure in the header or in sale creation drops only this bill. The loop in
            // processMessageDwl then goes on with the next one.
            e.printStackTrace()
        }

    }

    private fun getSaleLog(saleItemTxt: String): SaleLog? {
        saleItemTxt.trim().split("\t").apply {
            try {
                // Field positions are: 1 PLU, 2 qty, 3 weight, 7 total, 10 tax, 12 id (empty means
                // 0), 15 discount. A line with too few fields or a non-numeric value lands in the
                // catch and returns null.
                val plu = get(1).toInt()
                // qty
                val a0 = get(2).split(",")
                // Numeric fields arrive as "digits,decimals": a qty of "1500,3" is 1500 / 10^3 =
                // 1.5. Total, tax and discount below are decoded the same way.
                val p0 = a0[0].toInt() / (10.0.pow(a0[1].toInt())).toFloat()
                // weight
                val weight = get(3).toInt()
                // total
                val a3 = get(7).split(",")
                // The SaleLog below derives its unit price as total / qty. For example, a total of
                // "7500,2" (75.0) over a qty of 1.5 gives 50.0.
                val p3 = (a3[0].toInt() / 10.0.pow(a3[1].toInt())).toFloat()
                // tax
                val a4 = get(10).split(",")
                val p4 = (a4[0].toInt() / 10.0.pow(a4[1].toInt())).toFloat()
                // id
                val id = get(12).let { if(it=="") 0 else it.toInt() }
                // discount
                val a6 = get(15).split(",")
                val discount =  (a6[0].toInt() / (10.0.pow(a6[1].toInt()))).toFloat()
                // return sale log

                return  SaleLog(subId = weight, uid = id, plu = plu, qty = p0, price = p3 / p0, total = p3, tax = p4, cess = 0f, discount = discount)
            } catch (e: Exception) {
                Log.i(TAG, "Error: ${e.localizedMessage}, sale item text: $saleItemTxt")
                return null
            }
        }
    }

    private fun getCartItem(saleLog: SaleLog): CartItem? {
        val item = ItemManager.getItemFromPlu(saleLog.plu) ?: return null
        // The derived unit price fills all three price arguments. The CartItem is saved here,
        // before the sale is created.
        return CartItem(item, saleLog.qty, 0f, saleLog.price, saleLog.price, saleLog.price, saleLog.discount, 0f, saleLog.tax, saleLog.cess, null, saleLog.total).apply { save() }
    }



    /**
     * Checks for an existing sale with this machine and bill number before touching stock, so a
     * bill seen again does not reduce stock twice. Stock is reduced by the decoded field 7 value
     * for the key in field 3. A stock log is written only when an item comes back.
     */
    private fun processSaleItemEntry(machine: Machine, fid: Int, sid: Int, billDate: Date, saleItemTxt: String) {
        saleItemTxt.trim().split("\t").apply {
            try {
                val plu = get(1).toInt()
                val a0 = get(2).split(",")
                val p0 = a0[0].toInt() / 10.0.pow(a0[1].toInt())
                val t2 = get(3).toInt()
                val a4 = get(7).split(",")
                val p4 = a4[0].toInt() / 10.0.pow(a4[1].toInt())
                val t5 = get(10).split(",")
                val p5 = t5[0].toInt() / 10.0.pow(t5[1].toInt())
                val a6 = get(15).split(",")
                val p6 = a6[0].toInt() / 10.0.pow(a6[1].toInt())
                val typLabel = machine.machineName

                // skip if the sale is already recorded
                val sale = PosScalesManager.getSale(machine.macId, fid)
                if (sale!=null) {
                    return
                }

                // reduce stock
                val item: Item? = PosScalesManager.reduceItemStock(t2, p4.toFloat())

                // Create new stock log
                if (item!=null) {
                    PosScalesManager.createNewStockLog(item, p4, fid, billDate)
                }
                return
            } catch (e: Exception) {
                Log.i(TAG, "Error: ${e.localizedMessage}")
                Log.i(TAG, saleItemTxt)
            }
        }
    }

    private fun processMessageAsk(handler: ConnectionHandler) {
        // getUploadRepMessage always returns a message, so the UPL request is always queued.
        getUploadRepMessage(handler)?.let {
            handler.mMessageQueue.add(it)
        }
    }

    override fun processSentMessage() {

    }

    companion object {

        private val TAG: String = RepMessage::class.simpleName!!

        fun getUploadRepMessage(handler: ConnectionHandler): RepMessage {
            // Throws if the handler has no machine. processMessageAsk reaches it only after
            // processMessage has found one.
            return getUploadRepMessage(handler.mMachine!!)
        }

        fun getUploadRepMessage(machine: Machine): RepMessage {
            val lastSale = PosScalesManager.getLastSale(machine.macId)
            return RepMessage(Type.UPL, false).apply {
                // Asks for the bill after the last stored one. If the last bill is 57, it sends
                // "58". With no stored sale it computes -2 + 1 and sends "-1".
                appendParams((lastSale?.bareBillNumber?:-2).plus(1).toString())
            }
        }

    }


}
