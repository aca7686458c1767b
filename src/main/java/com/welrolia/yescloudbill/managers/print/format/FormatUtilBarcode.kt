/*
 * Turns an item, the shop profile and the barcode settings into label-printer command text, then
 * into bytes. Each built-in template is a full job from SIZE to PRINT. Its fields are <title>,
 * <name>, <barcode>, <price> and <custom-note> placeholders. The two-column templates set a page
 * as wide as two labels side by side (76 mm is 2 × 38 mm) and draw every field twice. Both
 * functions pick a template by the format name in ConfigManager, fill the placeholders by string
 * replacement and encode the result. Nothing is sent to a printer here, and each call reads the
 * config and shop state afresh.
 */
package com.welrolia.yescloudbill.managers.print.format

import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Item
import kotlin.math.ceil

/**
 * Holds no mutable state: the templates are constants, and all varying input comes from the
 * arguments and the two managers.
 */
object FormatUtilBarcode {

    /**
     * Used for every built-in template, since each one declares CODEPAGE 1252 before its text
     * commands.
     */
    private val WINDOWS_1252 = charset("windows-1252")

    /** 38 X 25 */
    private const val FORMAT_38_25 =
        "SIZE 76 mm, 25 mm\n" +
        "GAP 3 mm, 0 mm\n" +
        "SET RIBBON ON\n" +
        "DIRECTION 0,0\n" +
        "REFERENCE 0,0\n" +
        "OFFSET 0 mm\n" +
        "SET PEEL OFF\n" +
        "SET CUTTER OFF\n" +
        "SET TEAR ON\n" +
        "CLS\n" +
        "CODEPAGE 1252\n" +
        "TEXT 600,185,\"2\",180,1,1,\"<title>\"\n" +
        "TEXT 600,155,\"1\",180,1,1,\"<name>\"\n" +
        "BARCODE 537,138,\"128M\",43,0,180,2,4,\"!105<barcode>\"\n" +
        "TEXT 530,90,\"1\",180,1,1,\"<barcode>\"\n" +
        "TEXT 600,71,\"1\",180,1,1,\"PRICE:\"\n" +
        "TEXT 437,71,\"1\",180,1,1,\"<price>\"\n" +
        "TEXT 600,42,\"1\",180,1,1,\"<custom-note>\"\n" +
        "TEXT 290,185,\"2\",180,1,1,\"<title>\"\n" +
        "TEXT 290,155,\"1\",180,1,1,\"<name>\"\n" +
        "BARCODE 227,138,\"128M\",43,0,180,2,4,\"!105<barcode>\"\n" +
        "TEXT 188,93,\"1\",180,1,1,\"<barcode>\"\n" +
        "TEXT 290,71,\"1\",180,1,1,\"PRICE:\"\n" +
        "TEXT 127,71,\"1\",180,1,1,\"<price>\"\n" +
        "TEXT 290,42,\"1\",180,1,1,\"<custom-note>\"\n" +
        "PRINT 1,1\n"

    /** 38 X 25 ONE COLUMN */
    private const val FORMAT_38_25_ONE_COLUMN =
        "SIZE 38 mm, 25 mm\n" +
        "GAP 3 mm, 0 mm\n" +
        "SET RIBBON ON\n" +
        "DIRECTION 0,0\n" +
        "REFERENCE 0,0\n" +
        "OFFSET 0 mm\n" +
        "SET PEEL OFF\n" +
        "SET CUTTER OFF\n" +
        "SET TEAR ON\n" +
        "CLS\n" +
        "CODEPAGE 1252\n" +
        "TEXT 290,185,\"2\",180,1,1,\"<title>\"\n" +
        "TEXT 290,155,\"1\",180,1,1,\"<name>\"\n" +
        "BARCODE 227,138,\"128M\",43,0,180,2,4,\"<barcode>\"\n" +
        "TEXT 188,93,\"1\",180,1,1,\"<barcode>\"\n" +
        "TEXT 290,71,\"1\",180,1,1,\"PRICE:\"\n" +
        "TEXT 127,71,\"1\",180,1,1,\"<price>\"\n" +
        "TEXT 290,42,\"1\",180,1,1,\"<custom-note>\"\n" +
        "PRINT 1,1\n"

    /** 50 X 25 */
    private const val FORMAT_50_25 =
        "SIZE 101.6 mm, 25.10 mm\n" +
        "GAP 3 mm, 0 mm\n" +
        "SET RIBBON ON\n" +
        "DIRECTION 0,0\n" +
        "REFERENCE 0,0\n" +
        "OFFSET 0 mm\n" +
        "SET PEEL OFF\n" +
        "SET CUTTER OFF\n" +
        "SET TEAR ON\n" +
        "CLS\n" +
        "CODEPAGE 1252\n" +
        "TEXT 742,184,\"2\",180,1,1,\"<title>\"\n" +
        "TEXT 689,158,\"1\",180,1,1,\"<name>\"\n" +
        "BARCODE 734,139,\"128M\",59,0,180,3,6,\"!105<barcode>\"\n" +
        "TEXT 656,70,\"2\",180,1,1,\"<barcode>\"\n" +
        "TEXT 809,48,\"2\",180,1,1,\"PRICE:\"\n" +
        "TEXT 749,48,\"2\",180,1,1,\"<price>\"\n" +
        "TEXT 716,23,\"2\",180,1,1,\"<custom-note>\"\n" +
        "TEXT 330,184,\"2\",180,1,1,\"<title>\"\n" +
        "TEXT 277,158,\"1\",180,1,1,\"<name>\"\n" +
        "BARCODE 322,139,\"128M\",59,0,180,3,6,\"!105<barcode>\"\n" +
        "TEXT 244,70,\"2\",180,1,1,\"<barcode>\"\n" +
        "TEXT 397,48,\"2\",180,1,1,\"PRICE:\"\n" +
        "TEXT 337,48,\"2\",180,1,1,\"<price>\"\n" +
        "TEXT 304,23,\"2\",180,1,1,\"<custom-note>\"\n" +
        "PRINT 1,1\n"

    /** 50 X 25 ONE COLUMN */
    private const val FORMAT_50_25_ONE_COLUMN =
        "SIZE 50 mm, 25 mm\n" +
        "GAP 3 mm, 0 mm\n" +
        "SET RIBBON ON\n" +
        "DIRECTION 0,0\n" +
        "REFERENCE 0,0\n" +
        "OFFSET 0 mm\n" +
        "SET PEEL OFF\n" +
        "SET CUTTER OFF\n" +
        "SET TEAR ON\n" +
        "CLS\n" +
        "CODEPAGE 1252\n" +
        "TEXT 360,216,\"2\",180,1,1,\"<title>\"\n" +
        "TEXT 335,190,\"2\",180,1,1,\"<name>\"\n" +
        "BARCODE 320,171,\"128M\",59,0,180,3,6,\"<barcode>\"\n" +
        "TEXT 300,102,\"2\",180,1,1,\"<barcode>\"\n" +
        "TEXT 358,80,\"2\",180,1,1,\"PRICE:\"\n" +
        "TEXT 108,80,\"2\",180,1,1,\"<price>\"\n" +
        "TEXT 358,40,\"2\",180,1,1,\"<custom-note>\"\n" +
        "PRINT 1,1\n"

    /**
     * Builds the job for count labels of item. The template is chosen first because the
     * labels-per-job figure compares against it and the output charset searches its text.
     */
    fun getBarcodeContent(item: Item, count: Int): ByteArray {
        val shopProfile = ShopManager.shopProfile
        // Format names must match exactly. Any other value falls through to the custom template
        // from config, which is then counted as two labels per job and encoded as Windows-1252
        // only if it contains CODEPAGE 1252. The subset swap below only touches a template
        // containing the literal !105<barcode>, so the one-column built-ins, which have none, send
        // the bare value.
        val printFormat = when (ConfigManager.printFormatForBarcode) {
            "38 X 25" -> FORMAT_38_25
            "50 X 25" -> FORMAT_50_25
            "38 X 25 ONE COLUMN" -> FORMAT_38_25_ONE_COLUMN
            "50 X 25 ONE COLUMN" -> FORMAT_50_25_ONE_COLUMN
            else -> ConfigManager.printFormatCustomPrnForBarcode
        }
        // An EAN that is null or the text "nil" falls back to the PLU: plu 42 gives "plu42", which
        // has letters and so is printed in subset B.
        val barcodeValue = item.ean?.takeIf { it != "nil" } ?: "plu${item.plu}"
        // With no shop profile, the title placeholder is replaced by an empty string, leaving an
        // empty text field on the label.
        val title = shopProfile?.shopName ?: ""
        // One-column layouts give one label a job, the others two.
        val labelsPerJob = if (printFormat == FORMAT_38_25_ONE_COLUMN || printFormat == FORMAT_50_25_ONE_COLUMN) 1 else 2
        // Placeholders are replaced in this order, so placeholder text inside an earlier value is
        // also replaced. The whole job, from SIZE to PRINT, is repeated ceil(count / labelsPerJob)
        // times: count 3 gives 2 two-label copies, count 0 gives an empty job, and a count below -1
        // makes repeat throw. "!105" starts the numeric-only subset C, so a value with other
        // characters starts subset B ("!104") instead.
        val printContent = printFormat
            .replace("!105<barcode>", if (barcodeValue.all { it.isDigit() }) "!105<barcode>" else "!104<barcode>")
            .replace("<title>", title)
            .replace("<name>", item.name)
            .replace("<barcode>", barcodeValue)
            .replace("<price>", amountFormat(item.price))
            .replace("<custom-note>", ConfigManager.barcodeCustomNote)
            .repeat(ceil(count / labelsPerJob.toFloat()).toInt())
        // A template that sets CODEPAGE 1252 gets its text in that code page; any other stays
        // UTF-8.
        return printContent.toByteArray(if (printFormat.contains("CODEPAGE 1252")) WINDOWS_1252 else Charsets.UTF_8)
    }

    /**
     * Builds one sample label job for checking the printer setup; it ignores items and counts.
     */
    fun getTestBarcodeContent(): ByteArray {
        val shopProfile = ShopManager.shopProfile
        // Only "38 X 25" keeps its own layout. Every other setting, including the one-column and
        // custom ones, prints the two-column 50 X 25 sample.
        val printFormat = when (ConfigManager.printFormatForBarcode) {
            "38 X 25" -> FORMAT_38_25
            else -> FORMAT_50_25
        }
        val title = shopProfile?.shopName ?: ""
        // Sample values are used and the job is printed once, with no repeat. The sample value has
        // letters, so it is encoded in subset B.
        val printContent = printFormat
            .replace("!105<barcode>", "!104<barcode>")
            .replace("<title>", title)
            .replace("<name>", "Product name")
            .replace("<barcode>", "EXAMPLE")
            .replace("<price>", amountFormat(100.0f))
            .replace("<custom-note>", ConfigManager.barcodeCustomNote)
        // Both possible templates declare CODEPAGE 1252, so the charset is fixed here rather than
        // looked up in the template.
        return printContent.toByteArray(WINDOWS_1252)
    }
}
