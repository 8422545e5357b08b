/*
 * Robolectric tests that print a receipt JSON through the page's occsapp bridge to a shadow
 * Bluetooth printer and check the bytes that reach its socket. print stores the paper width, pairs
 * one device of the given class, points its socket's output at a pipe, starts MainActivity and
 * calls the bridge; printFromPage runs the bridge on a worker thread and reads everything written.
 * A two-inch setting lays lines out in 32 characters and a three-inch one in 48; failures must
 * show a "Print" dialog and leave the socket closed.
 */
package com.eltevel.occswallet.webview

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ReceiptPrintTest {
    private val receipt = """{"ccCode":"4169","date":"10-DEC-2026","receiptNo":"R-77","billNo":"B-55",
        "conName":"Shri. Asha Patil","conNo":"020150040851","buPc":"4169-5","receiptDesc":"01-Energy Bill",
        "receiptAmt":"2000.00","receiptAmtInWords":"Two Thousand Only","mop":"Cash"}"""
    /**
     * The pipe is read only after the print thread ends, so its 1 MiB buffer must hold the whole
     * job, image raster included, or the writer would block.
     */
    private val printed = PipedInputStream(1 shl 20)
    private lateinit var socket: BluetoothSocket
    private lateinit var occsapp: WebViewJavaScriptInterface

    /** Pairs a device of this class, prints the receipt from the page and gives what reached its socket. */
    private fun print(printSetting: Int, deviceClass: Int = BluetoothClass.Device.Major.IMAGING, json: String? = receipt): String {
        // commit() writes at once, so the activity started below already sees the width.
        RuntimeEnvironment.getApplication().getSharedPreferences("PRINTER_SETTINGS", Context.MODE_PRIVATE)
            .edit().putInt("PRINT_SETTING", printSetting).commit()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // BluetoothClass has no public int constructor, hence reflection; only the imaging major
        // class is picked as a printer.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, deviceClass)))
        shadowOf(adapter).setBondedDevices(setOf(device))
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Whatever the app writes to this socket becomes readable from printed.
        shadowOf(socket).setOutputStream(PipedOutputStream(printed))

        val activity = MainActivityTest.start(*MainActivityTest.BLUETOOTH)
        occsapp = shadowOf(activity.webView).getJavascriptInterface("occsapp") as WebViewJavaScriptInterface
        return printFromPage(json)
    }

    /** The page calls the bridge on the web view's own thread, not on the main one. */
    private fun printFromPage(json: String?): String {
        // join waits for the print to finish, so every byte is already in the pipe; if none were
        // written, available() is 0 and the result is empty.
        thread { occsapp.print(json) }.join()
        // ISO-8859-1 maps each byte to one char, so control bytes such as ESC survive into the
        // string.
        return String(ByteArray(printed.available()).also { printed.read(it) }, Charsets.ISO_8859_1)
    }

    private fun assertFailureShown() {
        // The dialog is posted from the bridge's thread to the main one, so the main looper must
        // run before it exists.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Print", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        // Dismissed so that a later check cannot pass on this same dialog.
        dialog.dismiss()
    }

    @Test
    fun printsTheReceiptLaidOutForTwoInchPaper() {
        val bytes = print(0)
        // ESC @ resets the printer, then GS v 0 below starts a raster image.
        assertTrue(bytes.startsWith("\u001B@"))
        assertTrue(bytes.contains("\u001Dv0\u0000"))
        for (field in listOf("R-77", "B-55", "Shri. Asha Patil", "020150040851", "4169-5", "01-Energy Bill", "2000.00", "Two Thousand Only", "Cash")) {
            assertTrue(field, bytes.contains(field))
        }
        val lines = bytes.split("\n")
        // 11 spaces centre the 9-character text in 32: (32 - 9) / 2 = 11; the Date line also fills
        // 4 + 17 + 11 = 32.
        assertEquals(" ".repeat(11) + "CC - 4169", lines.first { it.endsWith("CC - 4169") })
        assertEquals("Date" + " ".repeat(17) + "10-DEC-2026", lines.first { it.startsWith("Date") })
        assertFalse(socket.isConnected)
    }

    @Test
    fun printsFortyEightCharactersALineForThreeInchPaper() {
        val lines = print(1).split("\n")
        assertEquals(48, lines.first { it.startsWith("Receipt No") }.length)
        // (48 - 7) / 2 = 20 spaces centre RECEIPT.
        assertEquals(" ".repeat(20) + "RECEIPT", lines.first { it.endsWith("RECEIPT") })
    }

    @Test
    fun printsNothingWhenNoPairedDeviceIsAPrinter() {
        // An audio device is not taken for a printer, so nothing is written, and no dialog is
        // checked.
        assertEquals("", print(1, BluetoothClass.Device.Major.AUDIO_VIDEO))
    }

    @Test
    fun showsAReceiptThatCouldNotBePrintedAndGoesOn() {
        // Truncated JSON prints nothing, shows the dialog and must not leave the link open.
        assertEquals("", print(1, json = "{\"ccCode\":"))
        assertFailureShown()
        assertFalse(socket.isConnected)
        assertEquals("", printFromPage(null))
        assertFailureShown()
        socket.close() // the printer is off: its link can't be made
        // Even a valid receipt gives no bytes here and is reported like a bad one.
        assertEquals("", printFromPage(receipt))
        assertFailureShown()
    }
}
