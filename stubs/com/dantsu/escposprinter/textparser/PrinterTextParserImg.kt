// Stand-in for com.dantsu.escposprinter (not served here): turns an image into an ESC/POS raster.
package com.dantsu.escposprinter.textparser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.dantsu.escposprinter.EscPosPrinter

object PrinterTextParserImg {
    /**
     * Draws the drawable no wider than the printer, in black and white, and gives the
     * `GS v 0` raster command for it as hexadecimal.
     */
    fun bitmapToHexadecimalString(printer: EscPosPrinter, drawable: Drawable?): String {
        // A null drawable throws here, while the library gives an empty string.
        val image = drawable!!
        val width = minOf(image.intrinsicWidth, printer.printerWidthPx)
        val height = image.intrinsicHeight * width / image.intrinsicWidth
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        image.setBounds(0, 0, width, height)
        image.draw(Canvas(bitmap))

        val bytesPerRow = (width + 7) / 8
        val raster = ByteArray(bytesPerRow * height)
        for (y in 0 until height) for (x in 0 until width) {
            val pixel = bitmap.getPixel(x, y)
            val black = Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384
            if (black) raster[y * bytesPerRow + x / 8] = (raster[y * bytesPerRow + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
        }
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0, bytesPerRow.toByte(), (bytesPerRow shr 8).toByte(), height.toByte(), (height shr 8).toByte())
        return (header + raster).joinToString("") { "%02X".format(it) }
    }
}
