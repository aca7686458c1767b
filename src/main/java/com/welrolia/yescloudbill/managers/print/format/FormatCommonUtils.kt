/*
 * Builds the layouts of printed receipts and reports as flat lists of positioned segments, then
 * draws them and slices the result for output. The layouts are the tax invoice, sales item
 * summary, sales summary, counterfoil, KOT slip and shift report. Each builder reads its inputs
 * plus shared settings from ShopManager, PrintFormatManager, ConfigManager, TaxManager and
 * SharedPrefManager. It walks a local vertical cursor, currentY, down the page and appends text,
 * line and bitmap segments at absolute pixel coordinates. renderInvoiceSegmentInCanvas paints such
 * a list onto a Canvas in list order, and imageToByteArray cuts a finished bitmap into horizontal
 * strips and turns each into bytes through ImageUtils. The builders return only the segment list,
 * not the final cursor position, and keep no state between calls.
 */
package com.welrolia.yescloudbill.managers.print.format

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.welrolia.yescloudbill.InvoiceType
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.ExpenseManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.managers.print.taxqr.QrHelper
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.utils.NumberToWords
import com.welrolia.yescloudbill.utils.StringUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.weightFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * Holds no mutable state: the two constants are its only properties, and every builder creates its
 * own parts list and cursor, so calls do not affect each other and can run in any order. Four
 * builders open with the same header sequence: logo, shop name, up to four address lines,
 * telephone and tax number, each skipped when empty. Changing that header means editing every
 * copy.
 */
object FormatCommonUtils {

    /**
     * Character limits passed to NumberToWords.getAmountInWordsSegmented in the sales item
     * summary, chosen by its width test. A width above 400 uses 50 and any other width uses 35.
     * The tax invoice passes its own literal 50 instead of these constants.
     */
    private const val THREE_INCH_MAX_CHARS = 50
    private const val TWO_INCH_MAX_CHARS = 35


    /**
     * Cuts the bitmap into full-width horizontal strips of segmentHeight rows, from top to bottom,
     * and returns one byte array per strip in that order. The last strip keeps only the rows that
     * remain: with a height of 250 and segmentHeight 100, the strips start at 0, 100 and 200, and
     * the third is 50 rows tall. When the height is an exact multiple, as 300 with 100, no short
     * strip is made. segmentHeight must be positive; with zero, startY never moves and the loop
     * does not end.
     */
    fun imageToByteArray(bitmap: Bitmap, segmentHeight: Int): List<ByteArray> {
        val segments = mutableListOf<ByteArray>()

        var startY = 0
        while (startY < bitmap.height) {
            val endY = startY + segmentHeight
            // An endY equal to the height falls to the else branch, but height minus startY then
            // equals segmentHeight, so the strip is the same size either way.
            val actualHeight = if (endY < bitmap.height) segmentHeight else bitmap.height - startY
            val subImage = Bitmap.createBitmap(bitmap, 0, startY, bitmap.width, actualHeight)
            // When ImageUtils.decodeBitmap returns null, the bytes that Utils.toBytes makes from
            // the text ERROR take the strip's place. The list therefore still holds exactly one
            // entry per strip, and later strips keep their positions.
            val subImageBytes = ImageUtils.decodeBitmap(subImage) ?: Utils.toBytes("ERROR")
            segments.add(subImageBytes)
            startY += segmentHeight
        }

        return segments
    }

    /**
     * Draws every segment in list order, so later segments paint over earlier ones where they
     * overlap. One Paint with the default bold typeface serves all segments. Each branch sets only
     * the properties it needs, and the rest carry over from the segment drawn before. A segment of
     * any class other than the three handled subclasses matches no branch and is skipped without
     * drawing.
     */
    fun renderInvoiceSegmentInCanvas(data: List<InvoiceSegment>, canvas: Canvas) {
        val txtPaint = Paint().apply {
            typeface = Typeface.DEFAULT_BOLD
        }

        for (segment in data) {
            when (segment) {
                is InvoiceSegmentLine -> {
                    // Lines are always black and two pixels wide. The stroke width stays on the
                    // shared paint afterwards, because nothing resets it before later text or
                    // bitmaps are drawn.
                    txtPaint.color = Color.BLACK
                    txtPaint.strokeWidth = 2f
                    canvas.drawLine(
                        segment.startX,
                        segment.startY,
                        segment.endX,
                        segment.endY,
                        txtPaint
                    )
                }

                is InvoiceSegmentText -> {
                    // Canvas.drawText treats y as the text baseline and x as the left edge, centre
                    // or right edge, depending on the alignment. So a value right-aligned at width
                    // - 30 ends at that point and grows leftwards, and centred text at width / 2
                    // spreads evenly around the page middle.
                    txtPaint.color = segment.color
                    txtPaint.textAlign = segment.align
                    txtPaint.textSize = segment.size
                    canvas.drawText(segment.text, segment.x, segment.y, txtPaint)
                }

                is InvoiceSegmentBitmap -> {
                    txtPaint.color = Color.BLACK
                    txtPaint.textAlign = Paint.Align.CENTER
                    // Canvas.drawBitmap places the bitmap's top-left corner at x, y, and the text
                    // alignment set here does not move it. To centre a bitmap, the builders
                    // subtract half its width from the centre themselves.
                    canvas.drawBitmap(segment.bitmap, segment.x, segment.y, txtPaint)
                }
            }
        }
    }


    /**
     * Lays out the full sales invoice for one order in this sequence: shop header, title, bill
     * details, item table, totals and taxes, payment lines, amount in words, a tax table per rate,
     * payment and tax QR codes, token number and footer. InvoiceType.MULTI_LANGUAGE adds Arabic
     * text to titles and labels and a second Arabic header row. Column positions are fixed pixel
     * values, while separators and right-hand totals follow width.
     */
    fun getThreeInchInvoiceData(
        order: Order,
        width: Float,
        type: InvoiceType,
        duplicate: Boolean,
        buyback: Boolean
    ): List<InvoiceSegment> {
        val date = DateUtils.getFormattedDate(order.time)
        val time = DateUtils.getFormattedTime(order.time)

        // The bill format is read once per call; every header and footer text line below comes
        // from it.
        val billFormat = PrintFormatManager.getBillFormat()
        // The tax region must equal the exact string India to select the GST layout, where tax is
        // split into equal CGST and SGST halves. Any other value, including a different spelling,
        // gets a single VAT line and VAT labels in the tax table.
        val isIndia = TaxManager.getTaxRegion() == "India"

        val centerX = width / 2f

        val parts = mutableListOf<InvoiceSegment>()

        //region Header

        var currentY = 30f

        // The logo's top sits at y = 30 and is centred by subtracting half its integer width, so
        // an odd width loses half a pixel: a 201-pixel logo on a 576-wide page starts at 288 - 100
        // = 188. The cursor is then set, not advanced, to the logo height plus 30. A 120-pixel
        // logo puts the cursor at 150 and the shop name baseline at 195.
        ShopManager.getShopLogo()?.let {
            parts.add(
                InvoiceSegmentBitmap(
                    x = centerX - it.width / 2,
                    y = 30f,
                    it
                )
            )
            currentY = it.getHeight() + 30f
        }

        // Each optional header line advances the cursor only when its text is present, so empty
        // fields leave no gap. The shop name gets 45 pixels because it is drawn at size 40. The
        // address, telephone and tax-number lines that follow step 30 at the default size 20.
        if (!billFormat.shopName.isNullOrEmpty()) {
            currentY += 45f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.shopName!!,
                    align = Paint.Align.CENTER,
                    size = 40f
                )
            )
        }

        if (!billFormat.address1.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address1!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address2.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address2!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address3.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address3!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address4.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address4!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.telNo.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.telNo!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.tin.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "${billFormat.tin}",
                    align = Paint.Align.CENTER,
                )
            )
        }

        // Title precedence: duplicate wins over buyback, and only when both are false is the title
        // read from the bill_title_name preference. In that branch the Arabic prefix exists only
        // inside the default value, so a stored custom title replaces both the English and the
        // Arabic text.
        val billTitle = if (duplicate) {
            "${if (type == InvoiceType.MULTI_LANGUAGE) "فاتورة مكررة / " else ""}DUPLICATE INVOICE"
        } else if (buyback) {
            "${if (type == InvoiceType.MULTI_LANGUAGE) "اعادة شراء / " else ""}BUY BACK"
        } else {
            SharedPrefManager.getString(
                "bill_title_name",
                "${if (type == InvoiceType.MULTI_LANGUAGE) "فاتورة ضريبية / " else ""}TAX INVOICE"
            )
        }


        currentY += 40f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = billTitle,
                align = Paint.Align.CENTER,
                size = 30f
            )
        )

        //endregion

        //region Bill info.

        val startX = 10f
        val dualStringGap = 10f

        // Bill number and KOT number share this baseline. The label is left-aligned at 10, the
        // value starts at dualStringGap plus billDataGap, and the KOT number ends at width - 30.
        currentY += 40f // Starting Y
        val billNumberLabel =
            "Bill No${if (type == InvoiceType.MULTI_LANGUAGE) " / رقم الفاتوره :" else " :"}"

        parts.add(
            InvoiceSegmentText(
                x = startX,
                y = currentY,
                text = billNumberLabel,
                align = Paint.Align.LEFT,
            )
        )

        // The value column moves right to make room for the longer bilingual label: 10 + 90 = 100
        // for English only, 10 + 200 = 210 with Arabic. The date row below uses 70 and 140, giving
        // 80 and 150.
        val billDataGap = if (type == InvoiceType.MULTI_LANGUAGE) 200 else 90
        parts.add(
            InvoiceSegmentText(
                x = dualStringGap + billDataGap,
                y = currentY,
                text = order.billNumber,
                align = Paint.Align.LEFT,
            )
        )


        // The cart id serves as the KOT number; an order without a cart prints a dash.
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = "KOT NO: " + (order.cart?.id ?: "-"),
                align = Paint.Align.RIGHT,
            )
        )

        currentY += 30f
        val dateLabel =
            "Date${if (type == InvoiceType.MULTI_LANGUAGE) " / تاريخ :" else " :"}"

        parts.add(
            InvoiceSegmentText(
                x = startX,
                y = currentY,
                text = dateLabel,
                align = Paint.Align.LEFT,
            )
        )

        val dateDataGap = if (type == InvoiceType.MULTI_LANGUAGE) 140 else 70
        parts.add(
            InvoiceSegmentText(
                x = dualStringGap + dateDataGap,
                y = currentY,
                text = date,
                align = Paint.Align.LEFT,
            )
        )

        // Both time segments are right-aligned: the label ends at width - 120 and the value ends
        // at width - 30. This leaves the formatted time a 90-pixel slot before it reaches the
        // label.
        parts.add(
            InvoiceSegmentText(
                x = width - 120f,
                y = currentY,
                text = "Time${if (type == InvoiceType.MULTI_LANGUAGE) " / الوقت :" else " :"}",
                align = Paint.Align.RIGHT,
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = time,
                align = Paint.Align.RIGHT,
            )
        )


        // The table row appears only when the cart has a table. The chair prints on the same row
        // at the right edge, or a dash when none is set. A chair without a table is not printed in
        // this block.
        order.cart?.kotTable?.let {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Table: $it",
                    align = Paint.Align.LEFT,
                )
            )

            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = "Chair: ${order.cart?.kotChair ?: "-"}",
                    align = Paint.Align.RIGHT,
                )
            )
        }

        // Order type, waiter and cashier each add a 30-pixel row only when present, so the block
        // ends wherever the last present row falls.
        if (!order.orderType.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Order Type: ${order.orderType}",
                    align = Paint.Align.LEFT,
                )
            )
        }

        order.waiter?.let {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Waiter: ${order.waiter?.name}",
                    align = Paint.Align.LEFT,
                )
            )
        }

        order.cashier?.let {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Cashier: ${order.cashier?.name}",
                    align = Paint.Align.LEFT,
                )
            )
        }

        // When the cart has a customer, the name, mobile and place rows always print. The
        // tax-number row appears only when that number is non-empty, and its label comes from
        // TaxManager.trnLabel.
        order.cart?.customer?.let {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Name: ${it.name}",
                    align = Paint.Align.LEFT,
                )
            )

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Mobile: ${it.mobile}",
                    align = Paint.Align.LEFT,
                )
            )

            if (!it.taxNumber.isNullOrEmpty()) {
                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = startX,
                        y = currentY,
                        text = "${TaxManager.trnLabel}: ${it.taxNumber}",
                        align = Paint.Align.LEFT,
                    )
                )
            }

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = currentY,
                    text = "Place: ${it.area}",
                    align = Paint.Align.LEFT,
                )
            )
        }

        //endregion

        //region Items

        currentY += 20
        // Separator above the item table header. Every separator in this file runs from x = 0 to
        // the full width at a single y.
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // Column positions are absolute and do not scale with width. Without MRP, # starts at 10
        // and Item at 50, and the right edges of Qty, Rate and Amount fall at 370, 470 and 570.
        // With MRP, Qty moves left by 100 to 270 and MRP takes 370, so Rate and Amount stay at 470
        // and 570 in both layouts.
        val columnGap = 100f
        val numberColumnWidth = 40f
        val itemColumnWidth = 320f
        val qtyColumnWidth = 100f
        val rateColumnWidth = 100f

        // Both settings come from shared preferences. MRP is hidden unless mrp_on_bill_status is
        // set. invoice_display_rate defaults to Actual Rate, which the rate choice below treats
        // like any unmatched value.
        val shouldShowMrpOnBill = SharedPrefManager.get("mrp_on_bill_status", false)
        val invoiceDisplayRate = SharedPrefManager.getString("invoice_display_rate", "Actual Rate")

        currentY += 30f
        var tempX = startX
        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "#",
                align = Paint.Align.LEFT,
            )
        )
        tempX += numberColumnWidth

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Item",
                align = Paint.Align.LEFT,
            )
        )
        tempX += itemColumnWidth

        if (shouldShowMrpOnBill) {
            tempX -= 100f
        }

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Qty",
                align = Paint.Align.RIGHT,
            )
        )
        tempX += columnGap

        if (shouldShowMrpOnBill) {
            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = currentY,
                    text = "MRP",
                    align = Paint.Align.RIGHT,
                )
            )
            tempX += qtyColumnWidth
        }

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Rate",
                align = Paint.Align.RIGHT,
            )
        )
        tempX += rateColumnWidth

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Amount",
                align = Paint.Align.RIGHT,
            )
        )

        // The Arabic header row sits 25 pixels below the English one and repeats the same x
        // computation, including the 100-pixel shift when MRP is shown, so each Arabic label lines
        // up with its English column. The # column has no Arabic label.
        if (type == InvoiceType.MULTI_LANGUAGE) {
            currentY += 25f
            tempX = startX + numberColumnWidth
            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = currentY,
                    text = "الصنف",
                    align = Paint.Align.LEFT,
                )
            )
            tempX += itemColumnWidth
            if (shouldShowMrpOnBill) {
                tempX -= 100f
            }
            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = currentY,
                    text = "الكمية",
                    align = Paint.Align.LEFT,
                )
            )
            tempX += columnGap

            if (shouldShowMrpOnBill) {
                parts.add(
                    InvoiceSegmentText(
                        x = tempX,
                        y = currentY,
                        text = "السيد",
                        align = Paint.Align.RIGHT,
                    )
                )
                tempX += qtyColumnWidth
            }

            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = currentY,
                    text = "سعر",
                    align = Paint.Align.RIGHT,
                )
            )
            tempX += rateColumnWidth
            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = currentY,
                    text = "مبلغ",
                    align = Paint.Align.RIGHT,
                )
            )
        }

        currentY += 15f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        //endregion

        //region Item Rows

        var totalQty = 0f
        // Running totals for the summary row under the table. totalAmount adds each row's rounded
        // displayed amount, so it matches the Amount column even when that column shows base or
        // tax-inclusive values. It is computed separately from order.totalBeforeTax, which is
        // printed further down.
        var totalSavings = 0f
        var totalAmount = 0f

        // Each item takes as many 30-pixel lines as its name splits into, plus a 10-pixel gap
        // after. With the cursor at 400 and a name split into two lines, the row values share
        // baseline 430, the name lines sit at 430 and 460, and the cursor ends at 470.
        order.items.forEachIndexed { index, item ->
            totalQty += item.qty
            totalSavings += item.youSaveValue

            // Number, qty, rate and amount sit on the first line of the item name
            val y = currentY + 30F

            parts.add(
                InvoiceSegmentText(
                    x = startX,
                    y = y,
                    text = "${index + 1}",
                    align = Paint.Align.LEFT,
                )
            )

            // Notes are added in square brackets only when they are not blank. Otherwise the text
            // passed on is the name followed by a single space.
            val note = if (item.notes.isNullOrBlank()) "" else "[${item.notes}]"
            // Each string the splitter returns becomes its own line. The limit passed is 15 when
            // MRP is shown and 22 when it is not, because the Item column loses 100 pixels when
            // Qty moves left.
            StringUtils.getSegmentedString(
                "${item.name} $note",
                if (shouldShowMrpOnBill) 15 else 22
            ).forEach { itemName ->
                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = startX + numberColumnWidth,
                        y = currentY,
                        text = itemName,
                        align = Paint.Align.LEFT,
                    )
                )
            }

            // Reset to the Qty column edge for every row, because the previous row left tempX at
            // the Amount edge and the name loop does not touch it.
            tempX = startX + numberColumnWidth + itemColumnWidth
            if (shouldShowMrpOnBill) {
                tempX -= 100f
            }

            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = y,
                    text = weightFormat(item.qty),
                    align = Paint.Align.RIGHT,
                )
            )
            tempX += columnGap

            if (shouldShowMrpOnBill) {
                parts.add(
                    InvoiceSegmentText(
                        x = tempX,
                        y = y,
                        text = item.mrp.amountFormat(),
                        align = Paint.Align.RIGHT,
                    )
                )
                tempX += qtyColumnWidth
            }

            // Chooses the shown rate by exact string match on the preference. Base Rate uses
            // displayRate, Actual Rate + Tax uses rateAndTax, and Base Rate + Tax uses
            // baseRateAndTax. Every other value, including the default Actual Rate and any
            // misspelling, uses rate.
            val itemRate = when (invoiceDisplayRate) {
                "Base Rate" -> item.displayRate
                "Actual Rate + Tax" -> item.rateAndTax
                "Base Rate + Tax" -> item.baseRateAndTax
                else -> item.rate
            }

            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = y,
                    text = itemRate.amountFormat(),
                    align = Paint.Align.RIGHT,
                )
            )
            tempX += rateColumnWidth

            // The row amount follows the same setting. Both base-rate modes multiply the shown
            // rate by qty, so a rate of 12.5 and qty 3 give 37.5 before rounding. Actual Rate +
            // Tax takes the item's payable, and other values use totalBeforeTax(). amountRound
            // applies to every branch before the amount is added to totalAmount.
            val itemAmount = when (invoiceDisplayRate) {
                "Base Rate" -> itemRate * item.qty
                "Base Rate + Tax" -> itemRate * item.qty
                "Actual Rate + Tax" -> item.payable
                else -> item.totalBeforeTax()
            }.amountRound()

            totalAmount += itemAmount

            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = y,
                    text = itemAmount.amountFormat(),
                    align = Paint.Align.RIGHT,
                )
            )

            currentY += 10f
        }

        currentY += 10f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // The count is the number of item lines on the order, not the sum of quantities; the
        // quantity total prints separately under Qty.
        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = startX,
                y = currentY,
                text = "${order.items.size} items",
                align = Paint.Align.LEFT,
            )
        )

        // Recomputes the Qty column's right edge, 370, or 270 with MRP, so the total quantity
        // lines up with the quantities in the rows.
        val qtyTotalX = if (shouldShowMrpOnBill) {
            startX + numberColumnWidth + itemColumnWidth - 100f
        } else {
            startX + numberColumnWidth + itemColumnWidth
        }
        parts.add(
            InvoiceSegmentText(
                x = qtyTotalX,
                y = currentY,
                text = weightFormat(totalQty),
                align = Paint.Align.RIGHT,
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = totalAmount.amountFormat(),
                align = Paint.Align.RIGHT,
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        //endregion

        //region Footer

        if (order.discount != 0f) {
            // The discount row appears for any non-zero discount, including a negative one.
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = "Total discount: ${order.discount.amountFormat()}",
                    align = Paint.Align.RIGHT,
                )
            )
        }

        // Printed only when the config flag is on and the savings summed from item youSaveValue
        // exceed zero. Zero or negative savings print nothing.
        if (ConfigManager.isPrintTotalYouSaveOnInvoice) {
            if (totalSavings > 0f) {
                val text = "Total you save on items: ${totalSavings.amountFormat()}"
                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = width - 30f,
                        y = currentY,
                        text = text,
                        align = Paint.Align.RIGHT,
                    )
                )
            }
        }

        // Labels in this block are right-aligned ending at labelX, and values ending at valueX,
        // 100 pixels apart. On a 576-wide page, labels end at 446 and values at 546.
        val labelX = width - 130f
        val valueX = width - 30f
        currentY += 30f
        // The label reads Total before tax when tax is enabled and plain Total otherwise. The
        // value is order.totalBeforeTax() in both cases.
        parts.add(
            InvoiceSegmentText(
                x = labelX,
                y = currentY,
                text = if (TaxManager.isTaxEnabled()) {
                    "Total before tax" + if (type == InvoiceType.MULTI_LANGUAGE) "/المجموع دون الضريبة :" else " :"
                } else {
                    "Total" + if (type == InvoiceType.MULTI_LANGUAGE) " / المجموع :" else " :"
                },
                align = Paint.Align.RIGHT,
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = valueX,
                y = currentY,
                text = order.totalBeforeTax().amountFormat(),
                align = Paint.Align.RIGHT,
            )
        )

        if (TaxManager.isTaxEnabled()) {
            // GST splits order.tax into two equal halves, shown as CGST and SGST with the same
            // formatted value: a tax of 18 prints 9 on each line. Here the label and value form
            // one right-aligned string at valueX, unlike the VAT branch, which uses separate label
            // and value positions.
            if (isIndia) {
                // GST

                val tax = (order.tax / 2).amountFormat()

                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = valueX,
                        y = currentY,
                        text = "CGST: $tax",
                        align = Paint.Align.RIGHT,
                    )
                )

                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = valueX,
                        y = currentY,
                        text = "SGST : $tax",
                        align = Paint.Align.RIGHT,
                    )
                )
            } else {
                // VAT

                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = labelX,
                        y = currentY,
                        text = "VAT" + if (type == InvoiceType.MULTI_LANGUAGE) " / ضريبة :" else " :",
                        align = Paint.Align.RIGHT,
                    )
                )

                parts.add(
                    InvoiceSegmentText(
                        x = valueX,
                        y = currentY,
                        text = order.tax.amountFormat(),
                        align = Paint.Align.RIGHT,
                    )
                )
            }
        }

        // Cess prints only when positive, regardless of the tax region and of whether tax is
        // enabled.
        if (order.cess > 0) {
            val text = "CESS : ${order.cess.amountFormat()}"
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = text,
                    align = Paint.Align.RIGHT,
                )
            )
        }

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // The SUB TOTAL row uses size-30 text on both sides and shows order.payable with the
        // currency symbol in front.
        currentY += 50f
        val leftX = 10f
        parts.add(
            InvoiceSegmentText(
                x = leftX,
                y = currentY,
                text = (if (type == InvoiceType.MULTI_LANGUAGE) "المجموع الفرعي / " else "") + "SUB TOTAL",
                align = Paint.Align.LEFT,
                size = 30f
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = valueX,
                y = currentY,
                text = "${ConfigManager.getCurrencySymbol()}${order.payable.amountFormat()}",
                align = Paint.Align.RIGHT,
                size = 30f
            )
        )

        currentY += 10f
        // Payment and balance rows use size 20, the same as the default text size.
        val fontSize = 20f

        // When payment_mode_on_bill_status is on, each tender journal of the order gets its own
        // row. A journal without a payment mode shows a dash as its name.
        if (SharedPrefManager.get("payment_mode_on_bill_status", false)) {
            for (journal in OrderManager.getTenderJournals(order)) {

                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = leftX,
                        y = currentY,
                        text = journal.paymentMode?.name ?: "-",
                        align = Paint.Align.LEFT,
                        size = fontSize
                    )
                )

                parts.add(
                    InvoiceSegmentText(
                        x = valueX,
                        y = currentY,
                        text = journal.amount.amountFormat(),
                        align = Paint.Align.RIGHT,
                        size = fontSize
                    )
                )
            }
        }

        // The credit, paid and balance rows appear only when the pay page is enabled. Customer
        // credit shows only when the cart has a customer and some credit was used.
        if (ConfigManager.isPayPageEnabled) {
            if (order.cart?.customer != null && order.customerCreditUsed != 0f) {
                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = leftX,
                        y = currentY,
                        text = "CUSTOMER CREDIT :",
                        align = Paint.Align.LEFT,
                        size = fontSize
                    )
                )
                parts.add(
                    InvoiceSegmentText(
                        x = width - 30f,
                        y = currentY,
                        text = order.customerCreditUsed.amountFormat(),
                        align = Paint.Align.RIGHT,
                        size = fontSize
                    )
                )
            }

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = leftX,
                    y = currentY,
                    text = "PAID" + if (type == InvoiceType.MULTI_LANGUAGE) " / دفع :" else " :",
                    align = Paint.Align.LEFT,
                    size = fontSize
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = valueX,
                    y = currentY,
                    text = order.totalTender.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = fontSize
                )
            )

            // Balance is tender minus payable. A payable of 250 with 200 tendered gives -50, which
            // prints as DUE with the absolute value 50. With 300 tendered it prints BALANCE 50,
            // and an exact payment prints BALANCE with zero.
            val balance = order.totalTender - order.payable
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = leftX,
                    y = currentY,
                    text = if (type == InvoiceType.MULTI_LANGUAGE) {
                        if (balance < 0) "DUE / حق :" else "BALANCE / الرصيد :"
                    } else {
                        if (balance < 0) "DUE :" else "BALANCE :"
                    },
                    align = Paint.Align.LEFT,
                    size = fontSize
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = valueX,
                    y = currentY,
                    text = abs(balance).amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = fontSize
                )
            )

            // The row appears only when the customer's creditBalance field is non-null. The text
            // printed, however, is the string returned by
            // CustomerManager.getCreditBalanceOfCustomer, not that field.
            order.cart?.customer?.takeIf { it.creditBalance != null }?.let {
                val creditBalance = CustomerManager.getCreditBalanceOfCustomer(it)
                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = leftX,
                        y = currentY,
                        text = "CREDIT BALANCE :",
                        align = Paint.Align.LEFT,
                        size = fontSize
                    )
                )
                parts.add(
                    InvoiceSegmentText(
                        x = width - 30f,
                        y = currentY,
                        text = creditBalance,
                        align = Paint.Align.RIGHT,
                        size = fontSize
                    )
                )
            }
        }

        // A 20-pixel margin before the amount in words, which then adds its own 25 pixels per
        // line.
        currentY += 20f

        //endregion

        //region Bill Amount in Words

        val billInWords = NumberToWords.getAmountInWordsSegmented(order.payable, 50)
        for (word in billInWords) {
            currentY += 25f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = word,
                    align = Paint.Align.CENTER,
                    size = 22f
                )
            )
        }

        //endregion

        //region Tax Summary

        if (TaxManager.isTaxEnabled()) {
            // Only items with a non-zero tax percent enter the table, grouped by exact float
            // value. groupBy keeps the groups in the order each rate first appears among the
            // items. With no taxed items, the whole table, separators included, is left out.
            val itemsWithTax = order.items.filter { it.taxPercent != 0f }
            val groupedByTaxPercentage = itemsWithTax.groupBy { it.taxPercent }

            if (groupedByTaxPercentage.isNotEmpty()) {

                currentY += 15f
                parts.add(
                    InvoiceSegmentLine(
                        startX = 0f,
                        startY = currentY,
                        endX = width,
                        endY = currentY
                    )
                )

                // Header positions: Tax starts at 10 and Taxable Value is centred at 180. For GST,
                // CGST and SGST end at 350 and 450 and Total at 570. For VAT, Tax Amount ends at
                // 430 and Total at 550. Total always sits 120 pixels right of the last tax column.
                currentY += 30f
                parts.add(
                    InvoiceSegmentText(
                        x = 10f,
                        y = currentY,
                        text = "Tax",
                        align = Paint.Align.LEFT,
                    )

                )
                parts.add(
                    InvoiceSegmentText(
                        x = 10f + 170f,
                        y = currentY,
                        text = "Taxable Value",
                        align = Paint.Align.CENTER,
                    )
                )

                if (isIndia) {
                    parts.add(
                        InvoiceSegmentText(
                            x = 10f + 170f + 170f,
                            y = currentY,
                            text = "CGST",
                            align = Paint.Align.RIGHT,
                        )
                    )
                    // tempX is reassigned here and in the rows below because Total takes its
                    // position from it.
                    tempX = 10f + 170f + 170f + 100f
                    parts.add(
                        InvoiceSegmentText(
                            x = tempX,
                            y = currentY,
                            text = "SGST",
                            align = Paint.Align.RIGHT,
                        )
                    )
                } else {
                    tempX = 10f + 170f + 250f
                    parts.add(
                        InvoiceSegmentText(
                            x = tempX,
                            y = currentY,
                            text = "Tax Amount",
                            align = Paint.Align.RIGHT,
                        )
                    )
                }

                parts.add(
                    InvoiceSegmentText(
                        x = tempX + 120,
                        y = currentY,
                        text = "Total",
                        align = Paint.Align.RIGHT,
                    )
                )

                // This separator closes the header; one row per tax rate follows, each 30 pixels
                // lower.
                currentY += 15f
                parts.add(
                    InvoiceSegmentLine(
                        startX = 0f,
                        startY = currentY,
                        endX = width,
                        endY = currentY
                    )
                )

                // For each rate, the taxable value sums each item's totalBeforeTax(), the tax sums
                // item tax, and the total sums item payable, all added as Double before
                // formatting. Two items at 5 percent with before-tax values 100 and 50 and taxes 5
                // and 2.5 show 150 taxable and, for GST, 3.75 on both CGST and SGST.
                groupedByTaxPercentage.forEach { (taxPercent, items) ->

                    val itemsSum = items.sumOf { it.totalBeforeTax().toDouble() }
                    val taxSum = items.sumOf { it.tax.toDouble() }.toFloat()

                    currentY += 30f
                    parts.add(
                        InvoiceSegmentText(
                            x = 10f,
                            y = currentY,
                            text = "${if (isIndia) "GST" else "VAT"}@${taxPercent}",
                            align = Paint.Align.LEFT,
                        )
                    )

                    parts.add(
                        InvoiceSegmentText(
                            x = 10f + 170f,
                            y = currentY,
                            text = itemsSum.toFloat().amountFormat(),
                            align = Paint.Align.CENTER,
                        )
                    )

                    if (isIndia) {
                        val tax = (taxSum / 2.0f).amountFormat()
                        parts.add(
                            InvoiceSegmentText(
                                x = 10f + 170f + 170f,
                                y = currentY,
                                text = tax,
                                align = Paint.Align.RIGHT,
                            )
                        )
                        tempX = 10f + 170f + 170f + 100f
                        parts.add(
                            InvoiceSegmentText(
                                x = tempX,
                                y = currentY,
                                text = tax,
                                align = Paint.Align.RIGHT,
                            )
                        )
                    } else {
                        tempX = 10f + 170f + 250f

                        parts.add(
                            InvoiceSegmentText(
                                x = tempX,
                                y = currentY,
                                text = taxSum.amountFormat(),
                                align = Paint.Align.RIGHT,
                            )
                        )
                    }

                    val groupTotal = items.sumOf { it.payable.toDouble() }.toFloat()
                    parts.add(
                        InvoiceSegmentText(
                            x = tempX + 120,
                            y = currentY,
                            text = groupTotal.amountFormat(),
                            align = Paint.Align.RIGHT,
                        )
                    )
                }

                currentY += 15f
                parts.add(
                    InvoiceSegmentLine(
                        startX = 0f,
                        startY = currentY,
                        endX = width,
                        endY = currentY
                    )
                )
            }
        }

        //endregion

        //region UPI QR Code

        getPaymentQr(order)?.let {
            // Placement assumes the 200 by 200 code that getPaymentQr requests. The bitmap's left
            // edge is centerX - 100, its top sits 15 pixels below the caption baseline, and the
            // cursor then skips the 200 pixels of its height.
            currentY += 50
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "Scan QR Code for Payment",
                    align = Paint.Align.CENTER,
                    size = 28f
                )
            )
            currentY += 15
            parts.add(
                InvoiceSegmentBitmap(
                    x = centerX - 100f,
                    y = currentY,
                    it
                )
            )
            currentY += 200
        }

        //endregion

        //region Tax QR Code

        QrHelper.getQrCodeAsBitmap(order)?.let {
            // Same placement as the payment code: the left edge is at centerX - 100 and 200 pixels
            // of height are added afterwards, whatever size QrHelper returns.
            currentY += 30f
            parts.add(
                InvoiceSegmentBitmap(
                    x = centerX - 100f,
                    y = currentY,
                    it
                )
            )
            currentY += 200
        }

        //endregion

        //region Token Number

        order.cart?.tokenNumber?.let {
            // Token number in size 40, printed only when the cart carries one.
            currentY += 40f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "TOKEN NO: $it",
                    align = Paint.Align.CENTER,
                    size = 40f
                )
            )
        }

        //endregion

        //region Footer

        currentY += 20f
        // Footer lines follow the header's rule of skipping empty text. A fixed literal line
        // always closes the invoice.
        if (!billFormat.footer1.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.footer1!!,
                    align = Paint.Align.CENTER,
                    size = 22f
                )
            )
        }

        if (!billFormat.footer2.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.footer2!!,
                    align = Paint.Align.CENTER,
                    size = 22f
                )
            )
        }

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "v2.6.31",
                align = Paint.Align.CENTER,
                size = 22f
            )
        )

        //endregion

        return parts
    }

    fun getPaymentQr(order: Order): Bitmap? {
        if (ConfigManager.upiPaymentId.isEmpty())
            return null

        val url =
            "upi://pay?&pa=" + ConfigManager.upiPaymentId + "&tn=" + order.billNumber + "&am=" +
                order.payable.amountFormat()
        return QrHelper.getQrCode(url, 200, 200)
    }

    /**
     * Lays out a per-item sales report for the given orders, with an expenses line and a net
     * total. The width decides the layout: above 400 pixels each row has a category column on one
     * line; otherwise the category is left out and quantity and amount move to a second line.
     * startDate and endDate are only printed and do not filter orders or expenses.
     */
    fun getThreeInchSalesItemSummaryData(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?,
        width: Float,
    ): List<InvoiceSegment> {
        // One entry per item from OrderManager.getItemSummaryOfOrders. Its size feeds both the
        // item count line and the expenses row number.
        val items = OrderManager.getItemSummaryOfOrders(orders)

        val from = DateUtils.getFormattedDateTime(startDate.time)
        val to = DateUtils.getFormattedDateTime(endDate.time)
        val billFormat = PrintFormatManager.getBillFormat()
        val shopLogo = ShopManager.getShopLogo()
        // A width of 576 counts as wide and 384 as narrow; any width above 400 selects the wide
        // layout.
        val is3Inch = width > 400f

        val invoiceSegments: ArrayList<ByteArray> = arrayListOf()

        val centerX = width / 2f

        val parts = arrayListOf<InvoiceSegment>()

        //region Header

        var currentY = 30f

        // Same header sequence as the invoice: the logo at the top, then each text line advancing
        // the cursor only when present.
        shopLogo?.let {
            parts.add(
                InvoiceSegmentBitmap(
                    x = centerX - it.width / 2,
                    y = 30f,
                    it
                )
            )
            currentY = it.getHeight() + 30f
        }

        if (!billFormat.shopName.isNullOrEmpty()) {
            currentY += 45f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.shopName!!,
                    align = Paint.Align.CENTER,
                    size = 40f
                )
            )
        }

        if (!billFormat.address1.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address1!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address2.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address2!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address3.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address3!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address4.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address4!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.telNo.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.telNo!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.tin.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "${billFormat.tin}",
                    align = Paint.Align.CENTER,
                )
            )
        }

        // The report title at size 26 sits 40 pixels below the header, and the info block starts
        // 60 pixels below the title.
        currentY += 40f // Starting Y
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "SALES ITEM SUMMARY REPORT",
                align = Paint.Align.CENTER,
                size = 26f
            )
        )

        //endregion

        //region Bill Info.

        currentY += 60f
        // Salesperson falls back to All when none is given. The rest of the block prints the
        // formatted date range and the item count.
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "SalesPerson: ${salesPerson?.name ?: "All"}",
                align = Paint.Align.LEFT,
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "From Date: $from",
                align = Paint.Align.LEFT,
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "To Date: $to",
                align = Paint.Align.LEFT,
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Number of items sold: ${items.size}",
                align = Paint.Align.LEFT,
            )
        )

        currentY += 20
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // Wide layout: # at 10, Item at 40, Category at 270, Qty at 420, and the right edge of
        // Amount at 570. Narrow layout: Item at 40, Qty at 220, and Amount ending at 370. The same
        // sums place the rows and the expenses value.
        val numberColumnWidth = 30f
        val itemColumnWidth = if (is3Inch) 230f else 180f
        val categoryColumnWidth = 150f
        val qtyColumnWidth = 150f

        currentY += 30f
        var tempX = 10f
        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "#",
                align = Paint.Align.LEFT,
            )
        )
        tempX += numberColumnWidth

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Item",
                align = Paint.Align.LEFT,
            )
        )
        tempX += itemColumnWidth

        if (is3Inch) {
            parts.add(
                InvoiceSegmentText(
                    x = tempX,
                    y = currentY,
                    text = "Category",
                    align = Paint.Align.LEFT,
                )
            )
            tempX += categoryColumnWidth
        }

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Qty",
                align = Paint.Align.LEFT,
            )
        )
        tempX += qtyColumnWidth

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "Amount",
                align = Paint.Align.RIGHT,
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        //endregion

        //region Item Summary

        var totalPayable = 0f
        // rowNumber runs across all groups of 30, so numbering goes from 1 to the item count
        // without restarting.
        var rowNumber = 1

        items.chunked(30).forEach { itemsGroup ->
            invoiceSegments.add(byteArrayOf())

            itemsGroup.forEach { item ->
                val itemName = item.itemName
                // The category name comes from ItemManager by id, with --- when the item has no
                // category id.
                val category =
                    item.categoryId?.let { "${ItemManager.getCategory(it)?.name}" } ?: "---"
                val qty = weightFormat(item.totalQuantity)
                // Adds each item's payable; the expense deduction is applied after the loop.
                totalPayable += item.totalPayable
                val total = item.totalPayable.amountFormat()

                currentY += 30f

                parts.add(
                    InvoiceSegmentText(
                        x = 10f,
                        y = currentY,
                        text = "${rowNumber++}",
                        align = Paint.Align.LEFT,
                    )
                )

                parts.add(
                    InvoiceSegmentText(
                        x = 10f + numberColumnWidth,
                        y = currentY,
                        text = itemName,
                        align = Paint.Align.LEFT,
                    )
                )

                // Resets to the column after Item for each row. Only the wide layout prints the
                // category there, which moves the quantity start 150 pixels further right.
                tempX = 10f + numberColumnWidth + itemColumnWidth
                if (is3Inch) {
                    parts.add(
                        InvoiceSegmentText(
                            x = tempX,
                            y = currentY,
                            text = category,
                            align = Paint.Align.LEFT,
                        )
                    )
                    tempX += categoryColumnWidth
                } else {
                    // Two-inch paper puts qty and amount on the next line
                    currentY += 30f
                }

                parts.add(
                    InvoiceSegmentText(
                        x = tempX,
                        y = currentY,
                        text = qty,
                        align = Paint.Align.LEFT,
                    )
                )

                // The amount ends 150 pixels right of the quantity start, which is the header's
                // Amount edge: 570 wide and 370 narrow.
                parts.add(
                    InvoiceSegmentText(
                        x = tempX + 150f,
                        y = currentY,
                        text = total,
                        align = Paint.Align.RIGHT,
                    )
                )

            }
        }

        //endregion

        //region Footer

        currentY += 30f
        // The expenses row is numbered one past the last item, continuing the list.
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "${items.size + 1}",
                align = Paint.Align.LEFT,
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = 10f + 30f,
                y = currentY,
                text = "TOTAL EXPENSES",
                align = Paint.Align.LEFT,
            )
        )

        // Recomputes the Amount edge as 40 plus the column widths: 570 wide and 370 narrow.
        tempX = 10f + 30f + if (is3Inch) {
            itemColumnWidth + categoryColumnWidth + qtyColumnWidth
        } else {
            itemColumnWidth + qtyColumnWidth
        }

        val expensesSummary = ExpenseManager.getExpensesSummary(expenses)

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = expensesSummary.amountFormat(),
                align = Paint.Align.RIGHT,
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // The report total is the item payables minus expenses. Payables of 1200 and expenses of
        // 200 give a TOTAL of 1000, and that net value is also spelt out in words.
        totalPayable -= expensesSummary

        currentY += 60f
        parts.add(
            InvoiceSegmentText(
                x = 30f,
                y = currentY,
                text = "TOTAL",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        // The TOTAL value ends 10 pixels left of the Amount edge, at 560 wide and 360 narrow. The
        // discount below shares that edge.
        tempX = if (is3Inch) {
            30f + itemColumnWidth + categoryColumnWidth + qtyColumnWidth
        } else {
            30f + itemColumnWidth + qtyColumnWidth
        }

        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = "${ConfigManager.getCurrencySymbol()}${totalPayable.amountFormat()}",
                align = Paint.Align.RIGHT,
                size = 26f
            )
        )

        currentY += 40f
        parts.add(
            InvoiceSegmentText(
                x = 30f,
                y = currentY,
                text = "SALES DISCOUNT",
                align = Paint.Align.LEFT,
            )
        )

        // The discount is shown for reference only and is not subtracted from the total above.
        val discount = OrderManager.getTotalDiscountOfOrders(orders)
        parts.add(
            InvoiceSegmentText(
                x = tempX,
                y = currentY,
                text = discount.amountFormat(),
                align = Paint.Align.RIGHT,
            )
        )

        // The words use the net total, split into pieces limited by the width's character
        // constant, each on its own 30-pixel line.
        val maxChars = if (is3Inch) THREE_INCH_MAX_CHARS else TWO_INCH_MAX_CHARS
        val text = NumberToWords.getAmountInWordsSegmented(totalPayable, maxChars)

        currentY += 30f

        for (line in text) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = line,
                    align = Paint.Align.CENTER,
                    size = 22f
                )
            )
        }

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "v2.6.31",
                align = Paint.Align.CENTER,
                size = 22f
            )
        )

        //endregion

        return parts
    }

    /**
     * Lays out a one-column report of label and value pairs for the given orders: bill count, bill
     * total, amount received per payment mode, discount, credit, each expense, total expenses and,
     * when any exist, deleted carts. Every figure is computed before layout starts. The
     * deleted-cart figures come from the current shift through ShiftManager, not from the date
     * range or the order list passed in.
     */
    fun getThreeInchSalesSummaryData(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?,
        width: Float,
    ): List<InvoiceSegment> {
        val billFormat = PrintFormatManager.getBillFormat()
        val from = DateUtils.getFormattedDateTime(startDate.time)
        val to = DateUtils.getFormattedDateTime(endDate.time)
        // Order totals come from OrderManager over the whole list, and expenses from
        // ExpenseManager. None of these values is filtered by salesPerson, which is only printed.
        val totalPayable = OrderManager.getBillTotal(orders)
        val paymentModes = PaymentModesManager.getPaymentModes()
        val discount = OrderManager.getTotalDiscount(orders)
        val credits = OrderManager.getTotalCredits(orders)
        val expensesSummary = ExpenseManager.getExpensesSummary(expenses)
        val currentShift = ShiftManager.getCurrentShift()
        val deletedCartLogs = CartManager.getDeletedCartLogs(currentShift)
        // Formatted once before layout, even when there are no deleted carts and the value is
        // never shown.
        val deletedCartsValue =
            CartManager.getTotalPayableForDeletedCarts(deletedCartLogs).amountFormat()
        val shopLogo = ShopManager.getShopLogo()

        val centerX = width / 2f

        val parts = arrayListOf<InvoiceSegment>()

        //region Header

        var currentY = 30f

        shopLogo?.let {
            parts.add(
                InvoiceSegmentBitmap(
                    x = centerX - it.width / 2,
                    y = 30f,
                    it
                )
            )
            currentY = it.getHeight() + 30f
        }

        if (!billFormat.shopName.isNullOrEmpty()) {
            currentY += 45f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.shopName!!,
                    align = Paint.Align.CENTER,
                    size = 40f
                )
            )
        }

        if (!billFormat.address1.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address1!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address2.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address2!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address3.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address3!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address4.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address4!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.telNo.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.telNo!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.tin.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "${billFormat.tin}",
                    align = Paint.Align.CENTER,
                )
            )
        }

        currentY += 40f // Starting Y
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "SALES SUMMARY REPORT",
                align = Paint.Align.CENTER,
                size = 28f
            )
        )


        //endregion

        //region Bill Info.

        currentY += 60f
        // Each row puts a left-aligned label at 10 and a right-aligned value ending at width - 30
        // on the same baseline.
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "SalesPerson :",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = salesPerson?.name ?: "All",
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "From Date:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = from,
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "To Date:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = to,
                align = Paint.Align.RIGHT,
                size = 24f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Number of Bills",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = "${orders.size}",
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Bill Amount:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = totalPayable.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        // One Received On row per payment mode, showing that mode's tender total across all
        // orders. A null mode list adds no rows.
        paymentModes?.forEach { paymentMode ->
            val amount = OrderManager.getTotalTender(orders, paymentMode)

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Received On ${paymentMode.name}:",
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = amount.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Discount:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = discount.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Credit:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = credits.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        // An extra 30-pixel gap before the expense rows, which list each expense's description and
        // amount in the order given.
        currentY += 30f

        expenses.forEach { expense ->
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = expense.description,
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = expense.amount.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Expenses:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = expensesSummary.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        // The deleted-carts section is left out when the log list is missing or empty.
        if (!deletedCartLogs.isNullOrEmpty()) {
            currentY += 60f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Total Carts Deleted:",
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            // Reached only with a non-empty list, so the count here is always a number.
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = deletedCartLogs?.size.toString(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Deleted Carts Value:",
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = deletedCartsValue,
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        //endregion

        //region Footer

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "v2.6.31",
                align = Paint.Align.CENTER,
                size = 22f
            )
        )

        //endregion

        return parts
    }

    /**
     * Lays out a short counterfoil for one order: time and date on one row, then the bill number
     * and payable, and a closing literal line. The page is split at its centre: labels start at 10
     * and values are left-aligned from centerX, so long values grow towards the right edge.
     */
    fun getThreeInchCounterfoilData(
        order: Order,
        width: Float,
    ): List<InvoiceSegment> {
        val date = DateUtils.getFormattedDate(order.time)
        val time = DateUtils.getFormattedTime(order.time)

        val centerX = width / 2f

        val parts = arrayListOf<InvoiceSegment>()

        // Starts at 80, since no logo or shop header is drawn above it.
        var currentY = 80f // Starting Y
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Time: $time",
                align = Paint.Align.LEFT,
            )
        )

        // Adding zero keeps the date on the same baseline as the time, starting at the page
        // centre.
        currentY += 0f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "Date: $date",
                align = Paint.Align.LEFT,
            )
        )

        currentY += 50f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Bill No:",
                align = Paint.Align.LEFT,
                size = 28f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = order.billNumber,
                align = Paint.Align.LEFT,
                size = 28f
            )
        )

        currentY += 50f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "SUB TOTAL: ",
                align = Paint.Align.LEFT,
                size = 28f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "${ConfigManager.getCurrencySymbol()}${order.payable.amountFormat()}",
                align = Paint.Align.LEFT,
                size = 28f
            )
        )


        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "v2.6.31",
                align = Paint.Align.CENTER,
                size = 22f
            )
        )

        return parts
    }

    /**
     * Lays out a KOT slip for a cart: KOT number, optional title lines, order type, date and time,
     * waiter, customer, an item list with quantities, total quantity with table and chair, and
     * token number. Unlike the invoice, prices and tax never appear. All columns sit at fixed x
     * values: # at 10, item text at 50 and quantities right-aligned at 550.
     */
    fun getThreeInchKotWithBillData(
        cart: Cart,
        time: Date,
        cartItems: List<CartItem>,
        width: Float,
        titles: List<String>?,
    ): List<InvoiceSegment> {
        val date = DateUtils.getFormattedDate(time)
        val timeFormatted = DateUtils.getFormattedTime(time)

        val centerX = width / 2f

        val parts = arrayListOf<InvoiceSegment>()

        var currentY = 30f
        // The cart id tops the slip at size 32, with no logo or shop header.
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "KOT N0: " + cart.id,
                align = Paint.Align.CENTER,
                size = 32f
            )
        )

        titles?.forEach {
            currentY += 40f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = it,
                    align = Paint.Align.CENTER,
                    size = 32f
                )
            )
        }

        // Order type appears only when non-empty, 50 pixels below the previous line.
        if (!cart.orderType.isNullOrEmpty()) {
            currentY += 50f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "Order: ${cart.orderType}\n",
                    align = Paint.Align.CENTER,
                    size = 32f
                )
            )
        }

        // Date on the left and time on the right of one row, both taken from the time argument
        // rather than from the cart.
        currentY += 60f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Date: $date",
                align = Paint.Align.LEFT,
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = "Time: $timeFormatted",
                align = Paint.Align.RIGHT,
            )
        )

        // Waiter and customer rows appear only when set. The customer block always has name,
        // mobile and place lines.
        cart.waiter?.let {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Waiter: ${it.name}",
                    align = Paint.Align.LEFT,
                )
            )
        }

        cart.customer?.let {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Customer: " + it.name,
                    align = Paint.Align.LEFT,
                )
            )

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Mobile: " + it.mobile,
                    align = Paint.Align.LEFT,
                )
            )

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = "Place: " + it.area,
                    align = Paint.Align.LEFT,
                )
            )
        }

        currentY += 15f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "#",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = 50f,
                y = currentY,
                text = "Item",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = 350f,
                y = currentY,
                text = "",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        parts.add(
            InvoiceSegmentText(
                x = 550f,
                y = currentY,
                text = "Qty",
                align = Paint.Align.RIGHT,
                size = 26f
            )
        )

        currentY += 15f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // A 10-pixel step before the first item; each item's first name line then adds its own 25
        // pixels.
        currentY += 10f

        var totalQuantity = 0f

        // Names come from ItemManager, looked up by the cart item's item id rather than taken from
        // the cart item itself, and print as a dash when the lookup finds nothing. cartItem.item
        // must be non-null, as the !! throws otherwise.
        cartItems.forEachIndexed { index, cartItem ->
            val item = ItemManager.getItem(cartItem.item!!.id)
            val name = item?.name ?: "-"
            totalQuantity += cartItem.qty

            // Number and qty sit on the first line of the item name
            val y = currentY + 25f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = y,
                    text = "${index + 1}",
                    align = Paint.Align.LEFT,
                    size = 26f
                )
            )

            val notes = if (cartItem.notes.isNullOrBlank()) "" else "[${cartItem.notes}]"
            // Uses the invoice's row scheme at 25-pixel steps with a limit of 36. With the cursor
            // at 300 and a name split into two lines, number and qty sit at 325, the name lines at
            // 325 and 350, and the 15-pixel gap leaves the cursor at 365.
            StringUtils.getSegmentedString(
                "$name $notes",
                36
            ).forEach { itemName ->
                currentY += 25f
                parts.add(
                    InvoiceSegmentText(
                        x = 50f,
                        y = currentY,
                        text = itemName,
                        align = Paint.Align.LEFT,
                        size = 26f
                    )
                )
            }

            parts.add(
                InvoiceSegmentText(
                    x = 550f,
                    y = y,
                    text = weightFormat(cartItem.qty),
                    align = Paint.Align.RIGHT,
                    size = 26f
                )
            )

            currentY += 15f
        }

        // The closing separator is drawn at the cursor as the last item's gap left it, with no
        // extra step.
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // Total quantity and the table-chair text share one baseline: the total is right-aligned
        // at 550 and the table text starts at 10.
        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 550f,
                y = currentY,
                text = weightFormat(totalQuantity),
                align = Paint.Align.RIGHT,
                size = 26f
            )
        )

        // Shown when either value is present. Table 4 with chair 2 prints 4  > 2, a chair without
        // a table prints -  > 2, and a table alone prints just its value.
        if (cart.kotTable != null || cart.kotChair != null) {
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = (cart.kotTable
                        ?: "-").toString() + (if (cart.kotChair != null) "  > " + cart.kotChair else ""),
                    align = Paint.Align.LEFT,
                    size = 26f
                )
            )
        }

        if (cart.tokenNumber != null) {
            currentY += 50f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "TOKEN NO: " + cart.tokenNumber,
                    align = Paint.Align.CENTER,
                    size = 32f
                )
            )
        }

        return parts
    }

    /**
     * Lays out a shift report: header, operator and dates, then opening balances, payments in,
     * payments out, expenses, discount, credit and closing balances, each section listed per
     * payment mode with a total. Per-mode opening balances come from ShiftManager, while payments
     * in and out are computed once into triples that three sections share. startDate and endDate
     * are only printed; orders feed only the discount and credit lines.
     */
    fun getThreeInchShiftSummaryData(
        shift: Shift,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?,
        width: Float,
    ): List<InvoiceSegment> {
        val billFormat = PrintFormatManager.getBillFormat()
        val paymentModes = PaymentModesManager.getPaymentModes()
        val from = DateUtils.getFormattedDateTime(startDate.time)
        val to = DateUtils.getFormattedDateTime(endDate.time)
        // The generated-on stamp is the time of this call, not a time taken from the shift.
        val generatedDate = DateUtils.getFormattedDateTime(Date())
        val discount = OrderManager.getTotalDiscount(orders)
        val credits = OrderManager.getTotalCredits(orders)
        val expensesSummary = ExpenseManager.getExpensesSummary(expenses)
        val shopLogo = ShopManager.getShopLogo()

        val centerX = width / 2f

        val parts = arrayListOf<InvoiceSegment>()

        //region Header

        var currentY = 30f

        shopLogo?.let {
            parts.add(
                InvoiceSegmentBitmap(
                    x = centerX - it.width / 2,
                    y = 30f,
                    it
                )
            )
            currentY = it.getHeight() + 30f
        }

        if (!billFormat.shopName.isNullOrEmpty()) {
            currentY += 45f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.shopName!!,
                    align = Paint.Align.CENTER,
                    size = 40f
                )
            )
        }

        if (!billFormat.address1.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address1!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address2.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address2!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address3.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address3!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.address4.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.address4!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.telNo.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = billFormat.telNo!!,
                    align = Paint.Align.CENTER,
                )
            )
        }

        if (!billFormat.tin.isNullOrEmpty()) {
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = centerX,
                    y = currentY,
                    text = "${billFormat.tin}",
                    align = Paint.Align.CENTER,
                )
            )
        }

        // The title names the shift and sits 50 pixels below the header, ten more than in the
        // sales reports.
        currentY += 50f // Starting Y
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "Shift Report For ${shift.name}",
                align = Paint.Align.CENTER,
                size = 28f
            )
        )


        //endregion

        //region Bill Info.

        currentY += 60f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Operator :",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        // Operator falls back to --- when no salesperson is given.
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = salesPerson?.name ?: "---",
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Generated on :",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = generatedDate,
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "From Date:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = from,
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "To Date:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = to,
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Opening Balances",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        // One row per payment mode, indented to x = 30 under the section heading. A null mode list
        // leaves only the heading and the total.
        paymentModes?.forEach { paymentMode ->
            val openingBalance =
                ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 30f,
                    y = currentY,
                    text = paymentMode.name,
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = openingBalance.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 40f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Opening Balance:",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )
        // The total opening balance comes from a separate ShiftManager call on the shift, not from
        // adding up the per-mode rows above.
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = ShiftManager.getTotalShiftOpeningBalance(shift).amountFormat(),
                align = Paint.Align.RIGHT,
                size = 26f
            )
        )

        // One Triple per payment mode, holding the mode, its total payments in and its total
        // payments out from that mode's shift journals. With a null mode list this is null, and
        // the in, out and closing sections print only their headings and zero totals.
        val shiftJournals = paymentModes?.map { paymentMode ->
            val shiftJournals = ShiftManager.getShiftJournalsForPaymentMode(shift, paymentMode)
            val totalPaymentIn = ShiftManager.getTotalPaymentIn(shiftJournals)
            val totalPaymentOut = ShiftManager.getTotalPaymentOut(shiftJournals)
            Triple(paymentMode, totalPaymentIn, totalPaymentOut)
        }

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Payments In",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        // Totals are summed from the same triples inside the loop, so they always match the rows
        // printed.
        var totalPaymentIn = 0f

        shiftJournals?.forEach {
            totalPaymentIn += it.second

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 30f,
                    y = currentY,
                    text = it.first.name,
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = it.second.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 40f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Payment In:",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = totalPaymentIn.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 26f
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Payments Out",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        var totalPaymentOut = 0f

        shiftJournals?.forEach {
            totalPaymentOut += it.third

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 30f,
                    y = currentY,
                    text = it.first.name,
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = it.third.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 40f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Payment Out:",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = totalPaymentOut.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 26f
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        // Expenses list each description and amount in the given order, with no heading of their
        // own, followed by their total from ExpenseManager.
        expenses.forEach { expense ->
            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 10f,
                    y = currentY,
                    text = expense.description,
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = expense.amount.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Expenses:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = expensesSummary.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Discount:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = discount.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Total Credit:",
                align = Paint.Align.LEFT,
                size = 22f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = credits.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 22f
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Closing Balances",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )

        // Each mode's closing balance is its opening balance plus payments in minus payments out:
        // 500 opening, 1200 in and 300 out give 1400. The expected closing balance is the sum of
        // these rows; the expenses, discount and credit printed above are not included in it.
        var expectedClosingBalance = 0f

        shiftJournals?.forEach {
            val closingBalance =
                ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, it.first) + it.second - it.third
            expectedClosingBalance += closingBalance

            currentY += 30f
            parts.add(
                InvoiceSegmentText(
                    x = 30f,
                    y = currentY,
                    text = it.first.name,
                    align = Paint.Align.LEFT,
                    size = 22f
                )
            )
            parts.add(
                InvoiceSegmentText(
                    x = width - 30f,
                    y = currentY,
                    text = closingBalance.amountFormat(),
                    align = Paint.Align.RIGHT,
                    size = 22f
                )
            )
        }

        currentY += 40f
        parts.add(
            InvoiceSegmentText(
                x = 10f,
                y = currentY,
                text = "Expected Closing Balance:",
                align = Paint.Align.LEFT,
                size = 26f
            )
        )
        parts.add(
            InvoiceSegmentText(
                x = width - 30f,
                y = currentY,
                text = expectedClosingBalance.amountFormat(),
                align = Paint.Align.RIGHT,
                size = 24f
            )
        )

        currentY += 20f
        parts.add(
            InvoiceSegmentLine(
                startX = 0f,
                startY = currentY,
                endX = width,
                endY = currentY
            )
        )

        //endregion

        //region Footer

        currentY += 30f
        parts.add(
            InvoiceSegmentText(
                x = centerX,
                y = currentY,
                text = "v2.6.31",
                align = Paint.Align.CENTER,
                size = 22f
            )
        )

        //endregion

        return parts
    }

    /**
     * Base type of the segment list. x and y are the anchor point the renderer uses, and their
     * meaning depends on the subclass. The renderer draws only the three subclasses declared
     * below.
     */
    open class InvoiceSegment(val x: Float, val y: Float)
    /**
     * Text whose alignment, size and colour default to centre, 20 and black. x and y are the
     * alignment anchor and the baseline, as described at the renderer.
     */
    class InvoiceSegmentText(
        x: Float,
        y: Float,
        val text: String,
        val align: Paint.Align = Paint.Align.CENTER,
        val size: Float = 20f,
        val color: Int = Color.BLACK,
    ) : InvoiceSegment(x, y) {
        /**
         * Offers the parameter names textAlign and textSize, always with black text, and passes
         * them to the primary constructor.
         */
        constructor(x: Float, y: Float, text: String, textAlign: Paint.Align, textSize: Float = 20f) : this(x, y, text, textAlign, textSize, Color.BLACK)
    }

    /**
     * The base x and y are set to the start point; the renderer reads only the four end-point
     * values.
     */
    class InvoiceSegmentLine(
        val startX: Float,
        val startY: Float,
        val endX: Float,
        val endY: Float,
    ) : InvoiceSegment(startX, startY)

    /**
     * x and y are the bitmap's top-left corner, so builders centre an image by subtracting half
     * its width from the centre.
     */
    class InvoiceSegmentBitmap(x: Float, y: Float, val bitmap: Bitmap) : InvoiceSegment(x, y)
}
