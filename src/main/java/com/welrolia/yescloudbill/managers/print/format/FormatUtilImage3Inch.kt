/*
 * Turns bills, kitchen order tickets and sales, item and shift summaries into raster image data
 * for a 600-pixel-wide printer. Each public method asks FormatCommonUtils for positioned segments,
 * sizes a white RGB_565 bitmap from the last segment's y plus a cut margin, draws the segments on
 * it and converts the bitmap into a list of byte arrays. Only getBillContent adds extras: an
 * optional counterfoil page after a cut command, and the drawer command appended to the final
 * chunk. Sizes are read from ConfigManager on each call.
 */
package com.welrolia.yescloudbill.managers.print.format

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.InvoiceType
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import java.util.Calendar
import java.util.Date

object FormatUtilImage3Inch {
    /**
     * Bitmap width in pixels, also given to the layout builders as a float so segment x positions
     * are computed against the same width the bitmap has.
     */
    private const val PAGE_WIDTH = 600
    /**
     * Scales ConfigManager.printerCutHeight into blank rows under the last segment; a cut height
     * of 2 adds 50 pixels.
     */
    private const val FOOTER_CUT_MULTIPLIER = 25
    const val SEGMENT_SLEEP_TIME = 8L


    /**
     * Process the printable bill data for an order
     *
     * @param order The order to be printed
     * @return The list of image segments to be printed
     */
    fun getBillContent(
        order: Order,
        type: InvoiceType,
        duplicate: Boolean,
        buyback: Boolean
    ): List<ByteArray> {
        // This step only lays out segments with positions; nothing is drawn until
        // renderInvoiceSegmentInCanvas runs below.
        val data = FormatCommonUtils.getThreeInchInvoiceData(
            order,
            PAGE_WIDTH.toFloat(),
            type,
            duplicate,
            buyback
        )
        // Only the last segment's y is read, so the list is expected to end with its lowest
        // segment; for example, a last y of 1480 and a cut height of 3 give 1480 + 75 = 1555
        // pixels. An empty list yields 0.
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
        // A new RGB_565 bitmap has no alpha and starts as all-zero pixels, which is black, so the
        // white erase stops undrawn areas from printing solid black.
        val bitmap = Bitmap.createBitmap(PAGE_WIDTH, height, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        val printData = mutableListOf<ByteArray>()
        // The chunks are built with the configured segment height, and printData keeps them in
        // order, so anything added later lands after the bill.
        printData.addAll(FormatCommonUtils.imageToByteArray(bitmap, ConfigManager.imagePrintSegmentHeight))
        // When enabled, a counterfoil page is built with the same sizing and rendering steps and
        // placed after the bill.
        if (ConfigManager.counterFoilWithBillStatus) {
            val data2 = FormatCommonUtils.getThreeInchCounterfoilData(
                order,
                PAGE_WIDTH.toFloat()
            )
            val height2 =
                if (data2.isEmpty()) 0 else data2.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
            val bitmap2 = Bitmap.createBitmap(PAGE_WIDTH, height2, Bitmap.Config.RGB_565)
            bitmap2.eraseColor(Color.WHITE)
            val canvas2 = Canvas(bitmap2)
            FormatCommonUtils.renderInvoiceSegmentInCanvas(data2, canvas2)
            // The cut command sits between the bill chunks and the counterfoil chunks.
            printData.add(Const.Print.PRINT_CUT_CHARS)
            printData.addAll(FormatCommonUtils.imageToByteArray(bitmap2, ConfigManager.imagePrintSegmentHeight))
        }
        // This check guards the last-index access below; with no chunks there is nothing to attach
        // the drawer command to.
        if (printData.isEmpty()) {
            return printData
        }
        val openCommand = PrintFormatManager.openDrawerCommand
        // The drawer bytes are concatenated onto the final chunk rather than added as a new
        // element, so they follow the counterfoil when one is printed, otherwise the bill.
        printData[printData.size - 1] = printData[printData.size - 1] + openCommand
        return printData
    }

    /**
     * Builds the kitchen ticket the same way as the bill but with no counterfoil, cut command or
     * drawer command; titles may be null and is passed through unchanged.
     */
    fun getKotContent(
        cart: Cart,
        time: Date,
        cartItems: List<CartItem>,
        titles: List<String>?
    ): List<ByteArray> {
        val data = FormatCommonUtils.getThreeInchKotWithBillData(
            cart,
            time,
            cartItems,
            PAGE_WIDTH.toFloat(),
            titles
        )
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
        val bitmap = Bitmap.createBitmap(PAGE_WIDTH, height, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        val printData = mutableListOf<ByteArray>()
        printData.addAll(FormatCommonUtils.imageToByteArray(bitmap, ConfigManager.imagePrintSegmentHeight))
        return printData
    }

    /**
     * The summary methods share one shape: build segments, size and render the bitmap, then return
     * the chunks copied into a mutable list.
     */
    fun getSalesSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): MutableList<ByteArray> {
        val data = FormatCommonUtils.getThreeInchSalesSummaryData(
            startDate,
            endDate,
            orders,
            expenses,
            salesPerson,
            PAGE_WIDTH.toFloat()
        )
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
        val bitmap = Bitmap.createBitmap(PAGE_WIDTH, height, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        return FormatCommonUtils.imageToByteArray(bitmap, ConfigManager.imagePrintSegmentHeight).toMutableList()
    }

    /**
     * This method follows the same steps as getSalesSummaryContent; only the segment builder
     * differs.
     */
    fun getSalesItemSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): MutableList<ByteArray> {
        val data = FormatCommonUtils.getThreeInchSalesItemSummaryData(
            startDate, endDate, orders,
            expenses, salesPerson, PAGE_WIDTH.toFloat()
        )
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
        val bitmap = Bitmap.createBitmap(PAGE_WIDTH, height, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        return FormatCommonUtils.imageToByteArray(bitmap, ConfigManager.imagePrintSegmentHeight).toMutableList()
    }

    /**
     * The shift goes to the builder ahead of the date range; sizing and rendering match the other
     * summaries.
     */
    fun getShiftSummaryContent(
        shift: Shift,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): MutableList<ByteArray> {
        val data = FormatCommonUtils.getThreeInchShiftSummaryData(
            shift,
            startDate,
            endDate,
            orders,
            expenses,
            salesPerson,
            PAGE_WIDTH.toFloat()
        )
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
        val bitmap = Bitmap.createBitmap(PAGE_WIDTH, height, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        return FormatCommonUtils.imageToByteArray(bitmap, ConfigManager.imagePrintSegmentHeight).toMutableList()
    }
}
