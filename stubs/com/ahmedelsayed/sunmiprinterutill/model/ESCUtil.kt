// Stand-in for the Sunmi printer util's ESCUtil (com.ahmedelsayed.sunmiprinterutill.model), which the
// registry does not serve: printBitmap is a real encoding, the ESC/POS raster bit image command
// GS v 0 with one bit per pixel, set for dark pixels.
package com.ahmedelsayed.sunmiprinterutill.model

import android.graphics.Bitmap
import android.graphics.Color

object ESCUtil {
    /**
     * GS v 0 m xL xH yL yH d1..dk, m = 0 (normal size); x = bytes per row, y = rows. A pixel is dark
     * when its luminance, composed over white by its alpha, is below 128; the most significant bit
     * of each byte is the leftmost pixel.
     */
    fun printBitmap(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = (width + 7) / 8
        val out = ByteArray(8 + bytesPerRow * height)
        out[0] = 0x1D
        out[1] = 0x76
        out[2] = 0x30
        out[3] = 0
        out[4] = (bytesPerRow and 0xFF).toByte()
        out[5] = ((bytesPerRow shr 8) and 0xFF).toByte()
        out[6] = (height and 0xFF).toByte()
        out[7] = ((height shr 8) and 0xFF).toByte()
        val pixels = IntArray(width)
        for (y in 0 until height) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val c = pixels[x]
                val alpha = Color.alpha(c)
                val luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
                val onWhite = (luminance * alpha + 255.0 * (255 - alpha)) / 255.0
                if (onWhite < 128) {
                    val i = 8 + y * bytesPerRow + x / 8
                    out[i] = (out[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return out
    }
}
