// Stand-in for com.dantsu.escposprinter (not served here): lays out the formatted text as ESC/POS
// bytes and writes them to the printer. With no printer (a null connection) it writes nothing.
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import java.io.ByteArrayOutputStream

class EscPosPrinter(
    private val printerConnection: BluetoothConnection?,
    private val printerDpi: Int,
    private val printerWidthMM: Float,
    private val printerNbrCharactersPerLine: Int
) {
    init {
        printerConnection?.connect()
    }

    val printerWidthPx: Int get() = (printerWidthMM * printerDpi / 25.4f).toInt()

    /** Each line holds `[L]`, `[C]` and `[R]` parts, or `[C]<img>HEX</img>` from PrinterTextParserImg. */
    fun printFormattedText(text: String) {
        val connection = printerConnection ?: return
        val bytes = ByteArrayOutputStream()
        bytes.write(INITIALIZE)
        for (line in text.removeSuffix("\n").split("\n")) {
            val image = IMAGE.find(line)
            if (image != null) {
                bytes.write(ALIGN_CENTER)
                bytes.write(image.groupValues[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                bytes.write(ALIGN_LEFT)
            } else {
                bytes.write(layOut(line).toByteArray(Charsets.ISO_8859_1))
            }
            bytes.write(LINE_FEED)
        }
        connection.write(bytes.toByteArray())
    }

    /**
     * Only [L], [C], [R] and the image tag are read here; other tags the library formats, such as
     * <b> or <font>, stay in the line as plain text.
     */
    private fun layOut(line: String) = PART.findAll(line).fold("") { laid, part ->
        val text = part.groupValues[2]
        when (part.groupValues[1]) {
            "C" -> laid.padEnd((printerNbrCharactersPerLine - text.length) / 2) + text
            "R" -> laid.padEnd(printerNbrCharactersPerLine - text.length) + text
            else -> laid + text
        }
    }

    fun disconnectPrinter() {
        printerConnection?.disconnect()
    }

    companion object {
        private val INITIALIZE = byteArrayOf(0x1B, 0x40)
        private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0)
        private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 1)
        private val LINE_FEED = byteArrayOf(0x0A)
        private val IMAGE = Regex("<img>([0-9A-Fa-f]*)</img>")
        private val PART = Regex("\\[([LCR])]([^\\[]*)")
    }
}
