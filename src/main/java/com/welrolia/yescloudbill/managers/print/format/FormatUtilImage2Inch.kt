/*
 * Builds raster images of a 400-pixel-wide invoice, sales summary or item summary and turns them
 * into printer byte chunks. getInvoiceData walks the order from top to bottom and appends text,
 * line and bitmap segments. A single running y coordinate only ever grows, so each segment lands
 * below the one before it. The public methods size a white RGB_565 bitmap from the last segment's
 * y plus a cut margin, draw the segments onto it through FormatCommonUtils, and split the image
 * with ConfigManager.imagePrintSegmentHeight. For invoices an optional counterfoil image follows a
 * cut command, and the drawer-open command is attached to the final chunk.
 */
package com.welrolia.yescloudbill.managers.print.format

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.InvoiceType
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.managers.print.taxqr.QrHelper
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.NumberToWords
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.weightFormat
import java.util.Calendar

/**
 * Holds no mutable state of its own. Each call reads the current settings from ConfigManager,
 * SharedPrefManager, TaxManager, ShopManager and PrintFormatManager, so a changed setting takes
 * effect on the next print without anything being rebuilt.
 */
object FormatUtilImage2Inch {
    /**
     * Width in pixels of every bitmap made here, and the page width passed to the segment
     * builders. The hard-coded x positions in getInvoiceData, from 10 up to 380, assume this
     * width, and the page centre works out to 200.
     */
    private const val PAGE_WIDTH = 400
    /**
     * Passed to NumberToWords as the segment size for the amount in words. Each string it returns
     * is drawn as its own centred line, so this value controls how many lines the words take up.
     */
    private const val TOTAL_CHARS = 35

    /**
     * Scales ConfigManager.printerCutHeight into extra white rows below the last segment. For
     * example, a cut height of 4 adds 4 × 25 = 100 blank pixel rows under the final line.
     */
    private const val FOOTER_CUT_MULTIPLIER = 25

    const val SEGMENT_SLEEP_TIME = 8L

    /**
     * Returns the invoice as byte chunks that must be sent in list order: first the bill image,
     * then, when counterfoils are enabled, a cut command and the counterfoil image. The duplicate
     * and buyback flags only change the title printed on the bill. A type of MULTI_LANGUAGE adds
     * the Arabic labels beside the English ones.
     */
    fun getBillContent(order: Order, type: InvoiceType, duplicate: Boolean, buyback: Boolean): List<ByteArray> {
        val billSegments = getInvoiceData(order,
            PAGE_WIDTH.toFloat(),
            type, duplicate, buyback)

        // Bitmap height is the last segment's y plus the cut margin. getInvoiceData always ends
        // with a centred closing label placed at the highest y it reaches, so that label sets the
        // height. Example: a last y of 1250 with printerCutHeight 3 gives 1250 + 3 × 25 = 1325
        // rows.
        val chunkBill = Bitmap.createBitmap(PAGE_WIDTH, (if (billSegments.isEmpty()) 0 else billSegments[billSegments.size - 1].y.toInt() + (ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER)), Bitmap.Config.RGB_565)
        // Fills the whole image white, so every area that no segment draws on prints as blank
        // paper.
        chunkBill.eraseColor(Color.WHITE)
        val canvasBill = Canvas(chunkBill)
        // Draws every segment into the pixels of chunkBill. That same bitmap is what gets
        // converted to bytes on the next step, so the drawing must finish before the conversion.
        FormatCommonUtils.renderInvoiceSegmentInCanvas(billSegments, canvasBill)

        val printData = arrayListOf<ByteArray>()
        // Converts the finished image into byte chunks, using imagePrintSegmentHeight as the
        // segment height. The chunks are appended in the order they are returned, and that order
        // is the order they must be printed in.
        printData.addAll(FormatCommonUtils.imageToByteArray(chunkBill, ConfigManager.imagePrintSegmentHeight))

        // The counterfoil is a separate image with its own height, built from FormatCommonUtils'
        // counterfoil segments at the same page width, and sent after the bill.
        if (ConfigManager.counterFoilWithBillStatus) {
            // Add Counterfoil
            val counterFoilSegments = FormatCommonUtils.getThreeInchCounterfoilData(order, PAGE_WIDTH.toFloat())

            // Same sizing rule as the bill image: the last counterfoil segment's y plus
            // printerCutHeight × 25 blank rows.
            val chunkCounterFoil = Bitmap.createBitmap(PAGE_WIDTH, (if (counterFoilSegments.isEmpty()) 0 else counterFoilSegments[counterFoilSegments.size - 1].y.toInt() + (ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER)), Bitmap.Config.RGB_565)
            chunkCounterFoil.eraseColor(Color.WHITE)
            val canvasCounterFoil = Canvas(chunkCounterFoil)
            FormatCommonUtils.renderInvoiceSegmentInCanvas(counterFoilSegments, canvasCounterFoil)

            // The cut command sits between the last bill chunk and the first counterfoil chunk, so
            // the bill's blank tail comes before the cut and the counterfoil starts after it.
            printData.add(Const.Print.PRINT_CUT_CHARS)
            printData.addAll(FormatCommonUtils.imageToByteArray(chunkCounterFoil, ConfigManager.imagePrintSegmentHeight))
        }

        // Guards the last-index access below. When no chunks were produced, the empty list is
        // returned as it is and no drawer command is sent.
        if (printData.isEmpty()) {
            return printData
        }

        // Concatenates the drawer-open bytes onto the final chunk instead of adding a new list
        // element. The command is therefore sent together with, and after, the last image data.
        // That is the counterfoil's last chunk when counterfoils are on, and the bill's last chunk
        // otherwise.
        printData[printData.size - 1] = printData[printData.size - 1] + PrintFormatManager.openDrawerCommand

        return printData
    }

    /**
     * Draws the sales summary for the date range, orders, expenses and optional sales person into
     * one image and returns its byte chunks. The segments are built by FormatCommonUtils at this
     * page width. Unlike the invoice, no cut command and no drawer command are added.
     */
    fun getSalesSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): List<ByteArray> {
        val summarySegments = FormatCommonUtils.getThreeInchSalesSummaryData(startDate, endDate, orders, expenses, salesPerson, PAGE_WIDTH.toFloat())

        // Same height rule as the invoice: the last segment's y plus printerCutHeight × 25.
        val chunk = Bitmap.createBitmap(PAGE_WIDTH, (if (summarySegments.isEmpty()) 0 else summarySegments[summarySegments.size - 1].y.toInt() + (ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER)), Bitmap.Config.RGB_565)
        chunk.eraseColor(Color.WHITE)
        val canvas = Canvas(chunk)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(summarySegments, canvas)

        val printData = arrayListOf<ByteArray>()
        printData.addAll(FormatCommonUtils.imageToByteArray(chunk, ConfigManager.imagePrintSegmentHeight))

        if (printData.isEmpty()) {
            return printData
        }
        return printData
    }

    /**
     * Same pipeline as getSalesSummaryContent, except that the segments come from the item-wise
     * summary builder.
     */
    fun getSalesItemSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): List<ByteArray> {
        val summarySegments = FormatCommonUtils.getThreeInchSalesItemSummaryData(startDate, endDate, orders, expenses, salesPerson, PAGE_WIDTH.toFloat())

        // Height again comes from the last segment's y plus the scaled cut margin.
        val chunk = Bitmap.createBitmap(PAGE_WIDTH, (if (summarySegments.isEmpty()) 0 else summarySegments[summarySegments.size - 1].y.toInt() + (ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER)), Bitmap.Config.RGB_565)
        chunk.eraseColor(Color.WHITE)
        val canvas = Canvas(chunk)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(summarySegments, canvas)

        val printData = arrayListOf<ByteArray>()
        printData.addAll(FormatCommonUtils.imageToByteArray(chunk, ConfigManager.imagePrintSegmentHeight))

        if (printData.isEmpty()) {
            return printData
        }
        return printData
    }

    /**
     * Lays out the whole invoice as positioned segments and returns them in drawing order.
     * Left-aligned labels start at x 10, headings are centred on 200, and amounts are
     * right-aligned at 300 or 380. A block whose source is null, empty or switched off adds
     * nothing and leaves yCoordinate unchanged, so later blocks move up instead of leaving a gap.
     */
    private fun getInvoiceData(order: Order, pageWidth: Float, invoiceType: InvoiceType, isDuplicate: Boolean, isBuyBack: Boolean): List<FormatCommonUtils.InvoiceSegment> {
        val timeStr = DateUtils.getFormattedDateTime(order.time)
        val billFormat = PrintFormatManager.billFormat
        // The region check selects between two tax layouts. For India the tax is split into equal
        // CGST and SGST halves in both the summary and the tax table. Any other region shows a
        // single VAT or Tax Amount figure.
        val isIndianTax = TaxManager.getTaxRegion() == "India"

        // Works out to 200 for the 400-pixel page. Centred text is placed at this x, and bitmaps
        // are offset from it.
        val centerValue = pageWidth / 2f
        val invoiceSegments = mutableListOf<FormatCommonUtils.InvoiceSegment>()
        // Top margin. This running value is the only layout state: each block first advances it
        // and then places its segments at the new value.
        var yCoordinate = 30f

        // Print logo if present
        ShopManager.getShopLogo()?.let { shopLogo ->
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentBitmap(
                    x = centerValue - (shopLogo.width / 2),
                    y = yCoordinate,
                    bitmap = shopLogo
                )
            )
            // Adds the logo's own pixel height so the shop name starts below the image. The logo
            // is centred by starting it at 200 minus half its width; for example, a 160-pixel logo
            // starts at x 120.
            yCoordinate += shopLogo.height
        }

        // Shop name and address details
        billFormat.shopName?.let { shopName ->
            if (shopName != "") {
                // Uses a 45-pixel step, larger than the 30 used for the address lines; the shop
                // name is drawn at text size 40. A null or empty name skips the line entirely.
                yCoordinate += 45f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = shopName,
                        textAlign = Paint.Align.CENTER,
                        textSize = 40f
                    )
                )
            }
        }

        // The four address lines, the phone number and the tax number all follow the same rule. A
        // null or empty value is skipped; otherwise the cursor moves down 30 and the value is
        // centred at the default text size.
        billFormat.address1?.let { address1 ->
            if (address1 != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = address1,
                        textAlign = Paint.Align.CENTER
                    )
                )
            }
        }

        billFormat.address2?.let { address2 ->
            if (address2 != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = address2,
                        textAlign = Paint.Align.CENTER
                    )
                )
            }
        }

        billFormat.address3?.let { address3 ->
            if (address3 != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = address3,
                        textAlign = Paint.Align.CENTER
                    )
                )
            }
        }

        billFormat.address4?.let { address4 ->
            if (address4 != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = address4,
                        textAlign = Paint.Align.CENTER
                    )
                )
            }
        }

        billFormat.telNo?.let { telNo ->
            if (telNo != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = telNo,
                        textAlign = Paint.Align.CENTER
                    )
                )
            }
        }

        billFormat.tin?.let { tin ->
            if (tin != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = tin,
                        textAlign = Paint.Align.CENTER
                    )
                )
            }
        }

        // Duplicate takes precedence over buy back, and only an ordinary bill reads the stored
        // bill_title_name. The Arabic prefix is part of the default value only, so a stored title
        // prints exactly as saved, even on multi-language bills.
        val billTitleName = when {
            isDuplicate -> (if (invoiceType == InvoiceType.MULTI_LANGUAGE) "فاتورة مكررة/" else "") + "DUPLICATE INVOICE"
            isBuyBack -> (if (invoiceType == InvoiceType.MULTI_LANGUAGE) "اعادة شراء/" else "") + "BUY BACK"
            else -> SharedPrefManager.getString(
                "bill_title_name",
                (if (invoiceType == InvoiceType.MULTI_LANGUAGE) "فاتورة ضريبية / " else "") + "TAX INVOICE"
            )
        }

        // Gap of 50 above and below the title, which is drawn at size 26.
        yCoordinate += 50f
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = centerValue,
                y = yCoordinate,
                text = billTitleName,
                textAlign = Paint.Align.CENTER,
                textSize = 26f
            )
        )

        yCoordinate += 50f
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 10f,
                y = yCoordinate,
                text = "Bill No" + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) " / رقم الفاتوره :" else " :"),
                textAlign = Paint.Align.LEFT
            )
        )
        // The bill number starts at 210 on multi-language bills, leaving space for the longer
        // bilingual label, and at 100 otherwise.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 10f + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) 200 else 90),
                y = yCoordinate,
                text = order.billNumber,
                textAlign = Paint.Align.LEFT
            )
        )

        yCoordinate += 30f
        // Prints the cart id as the KOT number, or "-" when the order has no cart.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 10f,
                y = yCoordinate,
                text = "KOT NO: ${order.cart?.id ?: "-"}\n",
                textAlign = Paint.Align.LEFT
            )
        )

        yCoordinate += 30f
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 10f,
                y = yCoordinate,
                text = "Date" + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) " / تاريخ :" else " :"),
                textAlign = Paint.Align.LEFT
            )
        )
        // The date value starts at 150 after the bilingual label and at 80 after the English one.
        // timeStr was formatted once, from order.time, at the top of the method.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 10f + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) 140 else 70),
                y = yCoordinate,
                text = timeStr,
                textAlign = Paint.Align.LEFT
            )
        )

        // The waiter, order type, table and customer lines below each take a 30-pixel step only
        // when their source is present, so an order without that data prints none of them.
        order.waiter?.let { waiter ->
            yCoordinate += 30f

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Waiter: ${waiter.name}",
                    textAlign = Paint.Align.LEFT
                )
            )
        }

        if (!order.orderType.isNullOrEmpty()) {
            yCoordinate += 30f

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Order Type: ${order.orderType}",
                    textAlign = Paint.Align.LEFT
                )
            )
        }

        // The chair line is printed only inside the table block, so an order with no kotTable
        // never shows a chair line.
        order.cart?.kotTable?.let {
            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Table: $it",
                    textAlign = Paint.Align.LEFT
                )
            )

            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Chair: ${order.cart?.kotChair}",
                    textAlign = Paint.Align.LEFT
                )
            )
        }

        // Whenever a customer is attached, prints the name, mobile and place. The tax-number line
        // between them appears only when the number is non-empty, and it uses TaxManager.trnLabel
        // as its label.
        order.cart?.customer?.let { customer ->
            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Name: ${customer.name}",
                    textAlign = Paint.Align.LEFT
                )
            )

            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Mobile: ${customer.mobile}",
                    textAlign = Paint.Align.LEFT
                )
            )

            if (!customer.taxNumber.isNullOrEmpty()) {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 10f,
                        y = yCoordinate,
                        text = "${TaxManager.trnLabel}: ${customer.taxNumber}",
                        textAlign = Paint.Align.LEFT
                    )
                )
            }

            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "Place: ${customer.area}",
                    textAlign = Paint.Align.LEFT
                )
            )
        }

        // Separator 20 pixels below the last header line, drawn across the full page width.
        yCoordinate += 20
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentLine(
                startX = 0f,
                startY = yCoordinate,
                endX = pageWidth,
                endY = yCoordinate
            )
        )

        // Both settings are read once per invoice. printMrp adds an MRP column and shifts the Qty
        // column left. rateType chooses which rate and amount every item row shows, with "Actual
        // Rate" as the default.
        val printMrp = SharedPrefManager.get("mrp_on_bill_status", false)
        val rateType = SharedPrefManager.getString(
            "invoice_display_rate",
            "Actual Rate"
        )

        yCoordinate += 30f
        // Header
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 10f,
                y = yCoordinate,
                text = "#",
                textAlign = Paint.Align.LEFT
            )
        )
        // The Item heading sits at x 50 on the same line as "#". The column headings go on the
        // next line, because each item also uses two lines.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 50f,
                y = yCoordinate,
                text = "Item" + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) "/الصنف" else ""),
                textAlign = Paint.Align.LEFT
            )
        )

        yCoordinate += 25f

        // Header
        var xCoordinate = 10f + (if (printMrp) 60f else 140f)
        // Column starts: without MRP they are Qty 150, Rate 230 and Amount 310. With MRP they are
        // Qty 70, MRP 150, Rate 230 and Amount 310. Rate and Amount stay fixed, and only Qty
        // moves.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = xCoordinate,
                y = yCoordinate,
                text = "Qty",
                textAlign = Paint.Align.LEFT
            )
        )
        xCoordinate += 80f

        if (printMrp) {
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate,
                    y = yCoordinate,
                    text = "MRP",
                    textAlign = Paint.Align.LEFT
                )
            )
            xCoordinate += 80f
        }

        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = xCoordinate,
                y = yCoordinate,
                text = "Rate",
                textAlign = Paint.Align.LEFT
            )
        )
        xCoordinate += 80f

        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = xCoordinate,
                y = yCoordinate,
                text = "Amount",
                textAlign = Paint.Align.LEFT
            )
        )

        // Multi-language bills get a second heading line with the Arabic column names at the same
        // x positions. This pushes the separator and all item rows down another 25 pixels.
        if (invoiceType == InvoiceType.MULTI_LANGUAGE) {
            yCoordinate += 25f

            // Header
            xCoordinate = 10f + (if (printMrp) 60f else 140f)
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate,
                    y = yCoordinate,
                    text = "الكمية",
                    textAlign = Paint.Align.LEFT
                )
            )
            xCoordinate += 80f

            if (printMrp) {
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = xCoordinate,
                        y = yCoordinate,
                        text = "السيد",
                        textAlign = Paint.Align.LEFT
                    )
                )
                xCoordinate += 80f
            }

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate,
                    y = yCoordinate,
                    text = "سعر",
                    textAlign = Paint.Align.LEFT
                )
            )
            xCoordinate += 80f

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate,
                    y = yCoordinate,
                    text = "مبلغ",
                    textAlign = Paint.Align.LEFT
                )
            )
        }

        // Separator that closes the heading block; the first item row starts 25 below it.
        yCoordinate += 15f
        // Bottom Line
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentLine(
                startX = 0f,
                startY = yCoordinate,
                endX = pageWidth,
                endY = yCoordinate
            )
        )

        // Items
        var totalQty = 0f
        // Sum of each item's youSaveValue. It is printed only when the setting is on and the sum
        // is above zero.
        var totalSavePrice = 0f
        // Running total of the rounded row amounts shown in the Amount column. Because it follows
        // rateType, it can differ from order.totalBeforeTax(), which is printed in the summary
        // further down.
        var totalPayable = 0f

        // Each item adds two lines: the row number and name first, then quantity, optional MRP,
        // rate and amount. totalQty adds the raw quantities as plain numbers, whatever unit each
        // item uses.
        order.items.forEachIndexed { index, item ->
            totalQty += item.qty
            totalSavePrice += item.youSaveValue

            val rate: Float
            val amount: Float

            // rateType picks the figures for each row. "Base Rate" and "Base Rate + Tax" compute
            // amount as qty × rate; for example, qty 3 at 12.50 gives 37.50. "Actual Rate + Tax"
            // takes item.payable as it is. "Actual Rate" and any unrecognised value use item.rate
            // with totalBeforeTax().
            when (rateType) {
                "Base Rate" -> {
                    rate = item.displayRate
                    amount = item.qty * rate
                }

                "Base Rate + Tax" -> {
                    rate = item.baseRateAndTax
                    amount = item.qty * rate
                }

                "Actual Rate + Tax" -> {
                    rate = item.rateAndTax
                    amount = item.payable
                }

                "Actual Rate" -> {
                    rate = item.rate
                    amount = item.totalBeforeTax()
                }

                else -> {
                    rate = item.rate
                    amount = item.totalBeforeTax()
                }
            }
            // Each row is rounded before being added, so the Amount column adds up to exactly the
            // total printed under it.
            val billAmount = amountRound(amount)
            totalPayable += billAmount

            yCoordinate += 25f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "${index + 1}",
                    textAlign = Paint.Align.LEFT
                )
            )

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 50f,
                    y = yCoordinate,
                    text = item.name,
                    textAlign = Paint.Align.LEFT
                )
            )

            if (item.name.length >= 22) {
                yCoordinate += 35f
            }
            yCoordinate += 25f
            // Resets x for every row, using the same starting columns as the heading line so the
            // figures sit under their headings.
            xCoordinate = 10f + (if (printMrp) 60f else 140f)
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate,
                    y = yCoordinate,
                    text = weightFormat(item.qty),
                    textAlign = Paint.Align.LEFT
                )
            )
            xCoordinate += 80f

            if (printMrp) {
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = xCoordinate,
                        y = yCoordinate,
                        text = amountFormat(item.mrp),
                        textAlign = Paint.Align.LEFT
                    )
                )
                xCoordinate += 80f
            }

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate,
                    y = yCoordinate,
                    text = amountFormat(rate),
                    textAlign = Paint.Align.LEFT
                )
            )

            // Places the amount 80 pixels past the Rate column without moving xCoordinate, so it
            // lands at 310 in both layouts.
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = xCoordinate + 80f,
                    y = yCoordinate,
                    text = amountFormat(billAmount),
                    textAlign = Paint.Align.LEFT
                )
            )

            // Small gap after each item. One row takes 25 + 25 + 6 = 56 pixels, or 91 with a long
            // name.
            yCoordinate += 6f
        }

        yCoordinate += 10f
        // Bottom Line
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentLine(
                startX = 0f,
                startY = yCoordinate,
                endX = pageWidth,
                endY = yCoordinate
            )
        )

        yCoordinate += 30f
        // Totals line: the quantity sum sits under the Qty column, at 150 without MRP or 70 with
        // it.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = if (printMrp) 70f else 150f,
                y = yCoordinate,
                text = weightFormat(totalQty),
                textAlign = Paint.Align.LEFT
            )
        )

        // 150 + 160 and 70 + 240 both give 310, so the summed amount sits under the Amount column
        // in either layout.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = (if (printMrp) 70f else 150f) + (if (printMrp) 240f else 160f),
                y = yCoordinate,
                text = amountFormat(totalPayable),
                textAlign = Paint.Align.LEFT
            )
        )

        yCoordinate += 20f
        // Bottom Line
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentLine(
                startX = 0f,
                startY = yCoordinate,
                endX = pageWidth,
                endY = yCoordinate
            )
        )

        // Any non-zero discount is printed, including a negative one, right-aligned at 380 with no
        // space after the colon.
        if (order.discount != 0f) {
            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 380f,
                    y = yCoordinate,
                    text = "Total discount" + ":" + amountFormat(order.discount),
                    textAlign = Paint.Align.RIGHT
                )
            )
        }

        // Both the setting and a positive savings sum are needed. A zero or negative sum prints
        // nothing.
        if (ConfigManager.isPrintTotalYouSaveOnInvoice && totalSavePrice > 0) {
            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 380f,
                    y = yCoordinate,
                    text = "Total you save on items" + ": " + amountFormat(totalSavePrice),
                    textAlign = Paint.Align.RIGHT
                )
            )
        }

        // The label reads "Total before tax" only when tax is enabled. Otherwise the same amount
        // is printed under the plain "Total" label.
        val totalBeforeTaxLabel = if (TaxManager.isTaxEnabled) {
            "Total before tax" + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) "/المجموع دون الضريبة :" else " :")
        } else {
            "Total" + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) " / المجموع :" else " :")
        }

        yCoordinate += 30f
        // Sub total before tax
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 300f,
                y = yCoordinate,
                text = totalBeforeTaxLabel,
                textAlign = Paint.Align.RIGHT
            )
        )
        // Order-level figure from order.totalBeforeTax(). It does not depend on the rateType used
        // in the item rows.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = 380f,
                y = yCoordinate,
                text = amountFormat(order.totalBeforeTax()),
                textAlign = Paint.Align.RIGHT
            )
        )

        // Taxes
        if (TaxManager.isTaxEnabled) {
            if (isIndianTax) {
                // Half of order.tax each for CGST and SGST; for example, a tax of 18.00 prints
                // CGST 9.00 and SGST 9.00. One formatted string is used for both lines, so the two
                // halves always print identically.
                val tax = amountFormat((order.tax.toDouble() / 2).toFloat())

                yCoordinate += 30f
                // CGST
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 380f,
                        y = yCoordinate,
                        text = "CGST: $tax",
                        textAlign = Paint.Align.RIGHT
                    )
                )

                yCoordinate += 30f
                // SGST
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 380f,
                        y = yCoordinate,
                        text = "SGST: $tax",
                        textAlign = Paint.Align.RIGHT
                    )
                )
            } else {
                // Non-Indian regions print a single VAT line: the label is right-aligned at 300
                // and order.tax at 380.
                yCoordinate += 30f

                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 300f,
                        y = yCoordinate,
                        text = "VAT" +
                                (if (invoiceType == InvoiceType.MULTI_LANGUAGE) " / ضريبة :" else " :"),
                        textAlign = Paint.Align.RIGHT
                    )
                )
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 380f,
                        y = yCoordinate,
                        text = amountFormat(order.tax),
                        textAlign = Paint.Align.RIGHT
                    )
                )
            }
        }

        // The cess line appears whenever cess is positive, even when tax is disabled.
        if (order.cess > 0) {
            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 380f,
                    y = yCoordinate,
                    text = "CESS: ${amountFormat(order.cess)}",
                    textAlign = Paint.Align.RIGHT
                )
            )
        }

        yCoordinate += 20
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentLine(
                startX = 0f,
                startY = yCoordinate,
                endX = pageWidth,
                endY = yCoordinate
            )
        )

        // SUB TOTAL heading and amount, both centred at size 30, 40 and then 50 pixels below the
        // separator.
        yCoordinate += 40
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = centerValue,
                y = yCoordinate,
                text = (if (invoiceType == InvoiceType.MULTI_LANGUAGE) "المجموع الفرعي/" else "") + "SUB TOTAL",
                textAlign = Paint.Align.CENTER,
                textSize = 30f
            )
        )

        yCoordinate += 50f
        // Prints order.payable, the same figure used for the amount in words and for the
        // paid-balance calculation.
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = centerValue,
                y = yCoordinate,
                text = amountFormat(order.payable),
                textAlign = Paint.Align.CENTER,
                textSize = 30f
            )
        )

        yCoordinate += 10f
        // Prints one line per tender journal: the payment mode name, or "-" when the journal has
        // no mode, and its amount. These lines appear only when payment_mode_on_bill_status is
        // true.
        if (SharedPrefManager.get("payment_mode_on_bill_status", false)) {
            OrderManager.getTenderJournals(order).forEach { journal ->
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 10f,
                        y = yCoordinate,
                        text = "${journal.paymentMode?.name ?: "-"}",
                        textAlign = Paint.Align.LEFT,
                        textSize = 20f
                    )
                )

                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 380f,
                        y = yCoordinate,
                        text = amountFormat(journal.amount),
                        textAlign = Paint.Align.RIGHT,
                        textSize = 20f
                    )
                )
            }
        }

        // Payment block, shown only with the pay page enabled. It contains an optional credit-used
        // line, the amount paid, the balance or due, and the customer's credit balance.
        if (ConfigManager.isPayPageEnabled) {
            // The credit line needs both an attached customer and non-zero credit used.
            if (order.cart?.customer != null && order.customerCreditUsed != 0f) {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 10f,
                        y = yCoordinate,
                        text = "CREDIT",
                        textAlign = Paint.Align.LEFT,
                        textSize = 20f
                    )
                )

                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = 380f,
                        y = yCoordinate,
                        text = amountFormat(order.customerCreditUsed),
                        textAlign = Paint.Align.RIGHT,
                        textSize = 20f
                    )
                )
            }

            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = "PAID" + (if (invoiceType == InvoiceType.MULTI_LANGUAGE) " / دفع :" else " :"),
                    textAlign = Paint.Align.LEFT,
                    textSize = 20f
                )
            )

            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 380f,
                    y = yCoordinate,
                    text = amountFormat(order.totalTender),
                    textAlign = Paint.Align.RIGHT,
                    textSize = 20f
                )
            )
            // Zero or positive means change to return, and negative means money still owed.
            // Example: tendering 500 against 520 payable gives −20, printed as DUE 20.00;
            // tendering 520 gives BALANCE 0.00.
            val balance = order.totalTender - order.payable
            yCoordinate += 30f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 10f,
                    y = yCoordinate,
                    text = if (invoiceType == InvoiceType.MULTI_LANGUAGE) {
                        if (balance < 0f) {
                            "DUE / حق :"
                        } else {
                            "BALANCE / الرصيد :"
                        }
                    } else {
                        if (balance < 0f) {
                            "DUE :"
                        } else {
                            "BALANCE :"
                        }
                    },
                    textAlign = Paint.Align.LEFT,
                    textSize = 20f
                )
            )

            // The sign is carried only by the DUE or BALANCE label, so the amount is printed as an
            // absolute value.
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = 380f,
                    y = yCoordinate,
                    text = amountFormat(Math.abs(balance)),
                    textAlign = Paint.Align.RIGHT,
                    textSize = 20f
                )
            )

            // The credit balance line needs both a customer and a non-null creditBalance.
            order.cart?.customer?.let { customer ->
                customer.creditBalance?.let { creditBalance ->
                    yCoordinate += 30f
                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = 10f,
                            y = yCoordinate,
                            text = "CREDIT BALANCE",
                            textAlign = Paint.Align.LEFT,
                            textSize = 20f
                        )
                    )

                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = 380f,
                            y = yCoordinate,
                            text = amountFormat(creditBalance),
                            textAlign = Paint.Align.RIGHT,
                            textSize = 20f
                        )
                    )
                }
            }
        }

        yCoordinate += 10f

        // Turns order.payable into words split with TOTAL_CHARS as the segment size. Each piece
        // becomes a centred size-18 line, 25 pixels below the previous one.
        val amountInWords = NumberToWords.getAmountInWordsSegmented(
            order.payable,
            TOTAL_CHARS
        )
        amountInWords.forEach { words ->
            yCoordinate += 25f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = centerValue,
                    y = yCoordinate,
                    text = words,
                    textAlign = Paint.Align.CENTER,
                    textSize = 18f
                )
            )
        }

        // Print taxwise bill
        if (TaxManager.isTaxEnabled) {
            // Items with a zero tax percent are left out. groupBy keeps the groups in the order
            // each rate first appears among the items, so the table rows follow the item order.
            // With no taxed items, the whole table and its lines are skipped.
            val taxData = order.items.filter { it.taxPercent != 0f }.groupBy { it.taxPercent }
            if (taxData.isNotEmpty()) {
                yCoordinate += 15f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentLine(
                        startX = 0f,
                        startY = yCoordinate,
                        endX = pageWidth,
                        endY = yCoordinate
                    )
                )

                val taxableLabel = "Taxable"
                var xOffset = 10f
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = xOffset,
                        y = yCoordinate,
                        text = "Tax",
                        textAlign = Paint.Align.LEFT,
                        textSize = 18f
                    )
                )

                // Heading columns: Tax left-aligned at 10 and Taxable centred at 150.
                // Right-aligned columns then end at 240 and 310 for CGST and SGST, or at 310 for
                // Tax Amount, with Total at 380.
                xOffset += 140f

                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = xOffset,
                        y = yCoordinate,
                        text = taxableLabel,
                        textAlign = Paint.Align.CENTER,
                        textSize = 18f
                    )
                )
                xOffset += 90

                if (isIndianTax) {
                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = xOffset,
                            y = yCoordinate,
                            text = "CGST",
                            textAlign = Paint.Align.RIGHT,
                            textSize = 18f
                        )
                    )

                    xOffset += 70f
                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = xOffset,
                            y = yCoordinate,
                            text = "SGST",
                            textAlign = Paint.Align.RIGHT,
                            textSize = 18f
                        )
                    )
                } else {
                    // The non-Indian layout skips the 240 position, so the single tax figure lines
                    // up where SGST would be.
                    xOffset += 70f
                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = xOffset,
                            y = yCoordinate,
                            text = "Tax Amount",
                            textAlign = Paint.Align.RIGHT,
                            textSize = 18f
                        )
                    )
                }
                xOffset += 70f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = xOffset,
                        y = yCoordinate,
                        text = "Total",
                        textAlign = Paint.Align.RIGHT,
                        textSize = 18f
                    )
                )

                yCoordinate += 15f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentLine(
                        startX = 0f,
                        startY = yCoordinate,
                        endX = pageWidth,
                        endY = yCoordinate
                    )
                )

                // For each rate, sums the taxable value, the tax, and the two together in Double,
                // converting to Float only for formatting. Example: two 5% items with taxable
                // 100.00 and 60.00 and tax 5.00 and 3.00 print 160.00, 8.00 and 168.00.
                for ((tax, items) in taxData) {
                    var taxable = 0.0
                    var taxTotal = 0.0
                    var total = 0.0
                    items.forEach {
                        taxable += it.totalBeforeTax()
                        taxTotal += it.tax
                        total += it.totalBeforeTax() + it.tax
                    }
                    xOffset = 10f
                    yCoordinate += 30f
                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = xOffset,
                            y = yCoordinate,
                            text = (if (isIndianTax) "GST" else "VAT") + "@" + tax,
                            textAlign = Paint.Align.LEFT,
                            textSize = 18f
                        )
                    )

                    xOffset += 140f

                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = xOffset,
                            y = yCoordinate,
                            text = amountFormat(taxable.toFloat()),
                            textAlign = Paint.Align.CENTER,
                            textSize = 18f
                        )
                    )
                    xOffset += 90

                    val calculatedTax = taxTotal.toFloat()

                    // Indian rows split each group's tax into two equal halves, matching the CGST
                    // and SGST headings.
                    if (isIndianTax) {
                        invoiceSegments.add(
                            FormatCommonUtils.InvoiceSegmentText(
                                x = xOffset,
                                y = yCoordinate,
                                text = amountFormat(calculatedTax / 2),
                                textAlign = Paint.Align.RIGHT,
                                textSize = 18f
                            )
                        )

                        xOffset += 70f

                        invoiceSegments.add(
                            FormatCommonUtils.InvoiceSegmentText(
                                x = xOffset,
                                y = yCoordinate,
                                text = amountFormat(calculatedTax / 2),
                                textAlign = Paint.Align.RIGHT,
                                textSize = 18f
                            )
                        )
                    } else {
                        xOffset += 70f
                        invoiceSegments.add(
                            FormatCommonUtils.InvoiceSegmentText(
                                x = xOffset,
                                y = yCoordinate,
                                text = amountFormat(calculatedTax),
                                textAlign = Paint.Align.RIGHT,
                                textSize = 18f
                            )
                        )
                    }

                    xOffset += 70f
                    invoiceSegments.add(
                        FormatCommonUtils.InvoiceSegmentText(
                            x = xOffset,
                            y = yCoordinate,
                            text = amountFormat(total.toFloat()),
                            textAlign = Paint.Align.RIGHT,
                            textSize = 18f
                        )
                    )
                }

                yCoordinate += 15f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentLine(
                        startX = 0f,
                        startY = yCoordinate,
                        endX = pageWidth,
                        endY = yCoordinate
                    )
                )
            }
        }

        // When FormatCommonUtils returns a payment QR, it is placed under a size-26 caption at x =
        // centre − 100. The cursor then advances a fixed 200 pixels rather than the bitmap's own
        // height.
        FormatCommonUtils.getPaymentQr(order)?.let { qrCode ->
            yCoordinate += 40
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = centerValue,
                    y = yCoordinate,
                    text = "Scan QR Code for Payment",
                    textAlign = Paint.Align.CENTER,
                    textSize = 26f
                )
            )

            yCoordinate += 15
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentBitmap(
                    x = centerValue - 100,
                    y = yCoordinate,
                    bitmap = qrCode
                )
            )

            yCoordinate += 200
        }

        // The tax QR from QrHelper uses the same placement, at centre − 100, and the same fixed
        // 200-pixel advance.
        QrHelper.getQrCodeAsBitmap(order)?.let { qrCode ->
            yCoordinate += 30
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentBitmap(
                    x = centerValue - 100,
                    y = yCoordinate,
                    bitmap = qrCode
                )
            )

            yCoordinate += 200
        }

        // The token number is centred at size 40, and only when the cart has one.
        order.cart?.tokenNumber?.let {
            yCoordinate += 40f
            invoiceSegments.add(
                FormatCommonUtils.InvoiceSegmentText(
                    x = centerValue,
                    y = yCoordinate,
                    text = "TOKEN NO: ${order.cart?.tokenNumber}",
                    textAlign = Paint.Align.CENTER,
                    textSize = 40f
                )
            )
        }

        yCoordinate += 10f
        // The two footer lines follow the same skip rule as the address lines, drawn at size 20.
        billFormat.footer1?.let { footer ->
            if (footer != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = footer,
                        textAlign = Paint.Align.CENTER,
                        textSize = 20f
                    )
                )
            }
        }

        billFormat.footer2?.let { footer ->
            if (footer != "") {
                yCoordinate += 30f
                invoiceSegments.add(
                    FormatCommonUtils.InvoiceSegmentText(
                        x = centerValue,
                        y = yCoordinate,
                        text = footer,
                        textAlign = Paint.Align.CENTER,
                        textSize = 20f
                    )
                )
            }
        }

        // This fixed label is always the last segment added, so its y is the value getBillContent
        // uses to size the bill image.
        yCoordinate = yCoordinate + 30f
        invoiceSegments.add(
            FormatCommonUtils.InvoiceSegmentText(
                x = centerValue,
                y = yCoordinate,
                text = "v2.6.31",
                textAlign = Paint.Align.CENTER,
                textSize = 22f
            )
        )

        return invoiceSegments
    }
}
