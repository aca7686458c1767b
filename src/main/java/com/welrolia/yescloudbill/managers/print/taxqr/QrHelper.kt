package com.welrolia.yescloudbill.managers.print.taxqr

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.ImageUtils

import java.util.EnumMap

object QrHelper {

    const val QR_CODE_SIDE = 200

    fun getTaxQr(order: Order): ByteArray? {
        return getQrCodeAsBitmap(order)?.let { ImageUtils.decodeBitmap(it) }
    }

    fun getQrCodeAsBitmap(order: Order): Bitmap? {
        // Only the "Saudi" tax region produces QR text. Every other region returns null, so no QR
        // bitmap is made.
        val qrText = when(TaxManager.getTaxRegion()) {
            "Saudi" -> getSaudiTaxQr(order)
            else -> null
        } ?: return null

        return getQrCode(qrText, QR_CODE_SIDE, QR_CODE_SIDE)
    }

    private fun getSaudiTaxQr(order: Order): String {
        val shopName = SharedPrefManager.getString("shop_name_for_tax", "")
        val trnNo = SharedPrefManager.getString("trn_no_for_tax", "")
        // The timestamp is the order's own time, so a reprint encodes the same time as the bill.
        val timeStampInTlv = getTlv(3, DateUtils.getDateTimeInNumberOnlyFormat(order.time))
        val billTotalInTlv = getTlv(4, order.payable.amountFormat())
        val taxInTlv = getTlv(5, order.tax.amountFormat())

        // Tags 1 to 5 go in ascending order. NO_WRAP keeps the Base64 text on one line, with no
        // line breaks inside the QR payload.
        val tlv = getTlv(1, shopName) +
                          getTlv(2, trnNo) +
                          timeStampInTlv +
                          billTotalInTlv +
                          taxInTlv
        return Base64.encodeToString(tlv, Base64.NO_WRAP)
    }

    /**
     * Each field is encoded as tag byte, length byte, then the value bytes. For example, tag 1
     * with "ABC" gives [1, 3, 'A', 'B', 'C'].
     */
    private fun getTlv(tagNo: Int, tagValue: String): ByteArray {
        val tagValueInBytes = tagValue.toByteArray()
        val tagNoInbyte = tagNo.toByte()
        // This is the UTF-8 byte count, not the character count, so non-ASCII shop names count
        // each multi-byte character several times.
        val tagValueLength = tagValueInBytes.size
        val tagValueLengthInByte = tagValueLength.toByte()
        return byteArrayOf(tagNoInbyte, tagValueLengthInByte) + tagValueInBytes
    }

    /**
     * Return a bitmap with a QR code rendered in it. Returns null if fails.
     * @param code text string that has to be converted to QR code
     * @param width desired output width in pixels
     * @param height desired output height in pixels
     * @return bitmap of a QRCode or null
     */
    fun getQrCode(code: String, width: Int, height: Int): Bitmap? {
        val writer = MultiFormatWriter()
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        // A zero margin drops the quiet zone, so the code fills the whole requested bitmap.
        hints[EncodeHintType.MARGIN] = 0
        return try {
            val bitMatrix = writer.encode(code,
                BarcodeFormat.QR_CODE, width, height, hints)
            val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width)
                for (y in 0 until height)
                    bm.setPixel(x, y,
                            if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            bm
        } catch (e: WriterException) {
            null
        }
    }
}
