/*
 * Connects the loaded web page to the receipt printer. The page calls print with a JSON receipt,
 * which is parsed into ReceiptData, laid out as ESC/POS markup and sent to the first paired
 * Bluetooth printer. The paper width comes from the setting PrinterSettingsActivity stores and is
 * read fresh on each call. Any exception along the way becomes a dialog on the activity's UI
 * thread.
 */
package com.eltevel.occswallet.webview

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import com.google.gson.Gson
import com.eltevel.occswallet.webview.dto.ReceiptData

/**
 * Holds the activity, which supplies preferences, resources, UI-thread posting and the dialog
 * context.
 */
class WebViewJavaScriptInterface(private val mContext: MainActivity) {

    @JavascriptInterface
    fun print(contentJSON: String?) {
        // The page calls this on the web view's own thread: print there, off the main thread,
        // and show a receipt that could not be printed instead of ending the app
        try {
            doWebViewPrint(contentJSON)
        } catch (e: Exception) {
            // Dialogs must be built on the main thread, so the bridge thread posts the dialog
            // through runOnUiThread.
            mContext.runOnUiThread {
                AlertDialog.Builder(mContext).
                setTitle("Print").
                setMessage("The receipt could not be printed: " + e.message).
                setPositiveButton("Ok", null).show()
            }
        }

    }

    /**
     * This method is not annotated, so page scripts cannot call it directly; every exception it
     * throws propagates to print.
     */
    fun doWebViewPrint(contentJSON: String?) {
        val prefs = mContext.getSharedPreferences("PRINTER_SETTINGS", Context.MODE_PRIVATE) ?: return
        val curr_printsetting = prefs.getInt("PRINT_SETTING", 1)
        val printerWidthMM:Float
        val charactersPerLine:Int
        if (curr_printsetting == 0){
            printerWidthMM = 48f
            charactersPerLine = 32
        }
        else{
            printerWidthMM = 72f
            charactersPerLine = 48
        }

        // Malformed JSON throws from Gson. A null or empty input yields null, which the non-null
        // declaration rejects with an exception, so both cases end in print's dialog.
        val rd:ReceiptData = Gson().fromJson(contentJSON, ReceiptData::class.java)

        // The printer is created before the text is built because bitmapToHexadecimalString takes
        // the printer instance to encode the logo.
        val printer = EscPosPrinter(BluetoothPrintersConnections.selectFirstPaired(), 202, printerWidthMM, charactersPerLine)
        val formattedText = StringBuilder()

        // This builds the same layout as testPagePrint, with ReceiptData fields in place of the
        // fixed text; there is only one receipt line, so the Total row repeats receiptAmt.
        formattedText.append("[C]<img>")
            .append(PrinterTextParserImg.bitmapToHexadecimalString(printer, ResourcesCompat.getDrawable(mContext.resources, R.drawable.rcpt_logo, null)))
            .append("</img>\n[C]CC - ")
            .append(rd.ccCode)
            .append("\n[C]RECEIPT\n[C]==============================\n[L]Date[R]")
            .append(rd.date)
            .append("\n[L]Receipt No[R]")
            .append(rd.receiptNo)
            .append("\n[L]BillNo[R]")
            .append(rd.billNo)
            .append("\n[C]==============================\n")
            .append("[C]Consumer Details\n[C]")
            .append(rd.conName)
            .append("\n[L]Consumer Number[R]")
            .append(rd.conNo)
            .append("\n[L]Bu-PC[R]")
            .append(rd.buPc)
            .append("\n[C]==============================\n")
            .append("[L]Receipt Type[R]Amount\n")
            .append("[C]==============================\n")
            .append("[L]")
            .append(rd.receiptDesc)
            .append("[R]")
            .append(rd.receiptAmt)
            .append("\n[C]==============================\n")
            .append("[L]Total[R]")
            .append(rd.receiptAmt)
            .append("\n[L]InWords[R]")
            .append(rd.receiptAmtInWords)
            .append("\n[L]MOP[R]")
            .append(rd.mop)
            .append("\n[C]==============================\n")
            .append("[C]Online Collection Center System\n")

        printer.printFormattedText(formattedText.toString())
        // Releases the Bluetooth connection; this is reached only if printing did not throw.
        printer.disconnectPrinter()
    }
}
