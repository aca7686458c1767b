/*
 * Produces PDF versions of the bill and of the sales, item and shift summaries, each as a one-page
 * document as wide as the layout width and as tall as the content plus a cut margin. Segments come
 * from the same FormatCommonUtils builders used for the thermal images and are drawn onto the page
 * canvas. The summaries share processPdfDocument, while getBillContent repeats those steps inline.
 * Callers receive an open PdfDocument and must write and close it.
 */
package com.welrolia.yescloudbill.managers.print.format

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument

import com.welrolia.yescloudbill.InvoiceType
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import java.util.Calendar

object FormatUtilPdf {
    /**
     * This value is also the layout width passed to the builders, so segment x positions fit the
     * page.
     */
    private const val PAGE_WIDTH = 600
    private const val FOOTER_CUT_MULTIPLIER = 25

    /**
     * Process the printable bill data for an order
     *
     * @param order The order to be printed
     * @return The PDF document with the rendered bill
     */
    fun getBillContent(
        order: Order,
        type: InvoiceType,
        duplicate: Boolean,
        buyback: Boolean
    ): PdfDocument {
        // Unlike the image bill, no counterfoil page or drawer command is added; the PDF holds
        // only the invoice.
        val data = FormatCommonUtils.getThreeInchInvoiceData(
            order,
            PAGE_WIDTH.toFloat(),
            type,
            duplicate,
            buyback
        )
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER

        val document = PdfDocument()
        // The third argument is the page number, 1 because only one page is made.
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, height, 1).create()

        // startPage must be paired with finishPage before the document is written or another page
        // is started, and drawing has to happen between the two.
        val page = document.startPage(pageInfo)
        val canvas: Canvas = page.canvas
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        document.finishPage(page)

        return document
    }

    fun getSalesSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesperson: SalesPerson?
    ): PdfDocument {
        return processPdfDocument(
            FormatCommonUtils.getThreeInchSalesSummaryData(
                startDate,
                endDate,
                orders,
                expenses,
                salesperson,
                PAGE_WIDTH.toFloat()
            )
        )
    }

    /**
     * This method uses the same item-summary builder as getSalesItemSummaryContent in the image
     * formatter.
     */
    fun getItemSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesperson: SalesPerson?
    ): PdfDocument {
        return processPdfDocument(
            FormatCommonUtils.getThreeInchSalesItemSummaryData(
                startDate,
                endDate,
                orders,
                expenses,
                salesperson,
                PAGE_WIDTH.toFloat()
            )
        )
    }

    fun getShiftSummaryContent(
        shift: Shift,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesperson: SalesPerson?
    ): PdfDocument {
        return processPdfDocument(
            FormatCommonUtils.getThreeInchShiftSummaryData(
                shift,
                startDate,
                endDate,
                orders,
                expenses,
                salesperson,
                PAGE_WIDTH.toFloat()
            )
        )
    }


    /**
     * This is the shared path for the summaries. It sizes the page from the last segment's y plus
     * the cut margin, draws every segment on one page and finishes that page. The document keeps
     * its pages in memory until the caller closes it.
     */
    private fun processPdfDocument(data: List<FormatCommonUtils.InvoiceSegment>): PdfDocument {
        val height =
            if (data.isEmpty()) 0 else data.last().y.toInt() + ConfigManager.printerCutHeight.toInt() * FOOTER_CUT_MULTIPLIER
        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, height, 1).create()

        val page = document.startPage(pageInfo)
        val canvas: Canvas = page.canvas
        FormatCommonUtils.renderInvoiceSegmentInCanvas(data, canvas)
        document.finishPage(page)
        return document
    }
}
