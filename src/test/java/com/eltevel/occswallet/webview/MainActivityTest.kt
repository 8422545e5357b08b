/*
 * Robolectric tests that start MainActivity from the manifest's launch intent and check several
 * things: its Bluetooth permission request, the web view's settings, JavaScript bridge and URL
 * routing, the options menu that opens PrinterSettingsActivity, the download hand-off and the
 * page's file chooser. Every test first calls start, which grants the given permissions before the
 * activity is built, because the activity decides during setup whether to ask. The paper width
 * chosen in PrinterSettingsActivity is read back through printSetting from the PRINTER_SETTINGS
 * preferences, the same store ReceiptPrintTest writes before printing.
 */
package com.eltevel.occswallet.webview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithItsPageWhenBluetoothIsGranted() {
        val activity = start(*BLUETOOTH)
        // Identity, not equality: the activity's webView field must be the very view inflated from
        // the layout, so later shadowOf(activity.webView) calls see what the page sees.
        assertTrue(activity.findViewById<AdvancedWebView>(R.id.webview) === activity.webView)
        // With all three permissions already granted, no request is made and the page loads
        // straight away.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(PAGE, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun asksForBluetoothThenLoadsThePageOnceAnswered() {
        // Nothing is granted, so the activity asks under request code 9999 and holds the page back
        // until an answer arrives.
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(9999, request.requestCode)
        assertEquals(BLUETOOTH.toSet(), request.requestedPermissions.toSet())
        assertNull(shadowOf(activity.findViewById<AdvancedWebView>(R.id.webview)).lastLoadedUrl)

        // All three are denied, yet the page still loads: at this SDK level the answer itself, not
        // a grant, lets loading go ahead.
        activity.onRequestPermissionsResult(9999, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals(PAGE, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun onSdk33AsksForConnectFirstAndExplainsARefusal() {
        // SDK_INT is a static field and stays changed for later tests in the same run, so finally
        // sets it to 35 whatever the outcome.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            val activity = start()
            val request = shadowOf(activity).lastRequestedPermission
            // At SDK 33 only BLUETOOTH_CONNECT is asked for first, not the three-permission set of
            // the default level.
            assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)

            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("Bluetooth Permissions", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun pageHasTheBridgeAndItsSettingsLoadsHttpAsHttpsAndStaysOnItsSite() {
        val webView = start(*BLUETOOTH).webView
        val settings = webView.settings
        // JavaScript and images on, zoom off; file and content access are on for the page, while
        // file URLs may not reach other files.
        assertTrue(settings.javaScriptEnabled && settings.loadsImagesAutomatically && !settings.supportZoom())
        assertTrue(settings.allowFileAccess && settings.allowContentAccess)
        assertTrue(shadowOf(webView).getJavascriptInterface("occsapp") is WebViewJavaScriptInterface)

        val client = shadowOf(webView).webViewClient
        // A plain-http link on the same site is intercepted (true) and reloaded as https, as
        // lastLoadedUrl shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://mpp.example/receipts"))
        assertEquals("https://mpp.example/receipts", shadowOf(webView).lastLoadedUrl)
        // An https link on the same site returns false, so the WebView loads it itself and
        // lastLoadedUrl stays at the https address above.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://mpp.example/receipts/77"))

        assertFalse(settings.allowFileAccessFromFileURLs)
        // Another host and a file URL are both intercepted, yet nothing is loaded for either:
        // lastLoadedUrl is still the one from the http redirect.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/pay"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///sdcard/Download/receipt.html"))
        assertEquals("https://mpp.example/receipts", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun menuOpensPrinterSettingsWhereTheWidthIsChosenAndKept() {
        val activity = start(*BLUETOOTH)
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        val menu = PopupMenu(activity, activity.webView).menu
        activity.onCreateOptionsMenu(menu)
        val item = menu.findItem(R.id.printersettings_menu)
        assertEquals("Printer Settings", item.title)
        activity.onOptionsItemSelected(item)
        // nextStartedActivity takes the intent off the queue, so it can be checked only once.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PrinterSettingsActivity::class.java.name, opened.component!!.className)

        val settings = Robolectric.buildActivity(PrinterSettingsActivity::class.java, opened).setup().get()
        // With nothing stored yet, in3 starts checked; a click on in2 stores 0 and a click on in3
        // stores 1, the values ReceiptPrintTest uses for two- and three-inch paper.
        assertEquals(R.id.in3, settings.findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).checkedButtonId)
        settings.findViewById<MaterialButton>(R.id.in2).performClick()
        assertEquals(0, printSetting())

        // A second, fresh instance shows in2 checked, which proves the choice is read back from
        // preferences and not kept in the first activity.
        val again = Robolectric.buildActivity(PrinterSettingsActivity::class.java, opened).setup().get()
        assertEquals(R.id.in2, again.findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).checkedButtonId)
        again.findViewById<MaterialButton>(R.id.in3).performClick()
        assertEquals(1, printSetting())
    }

    @Test
    fun downloadOpensTheAddress() {
        val activity = start(*BLUETOOTH)
        val url = "https://mpp.example/receipts/77.pdf"
        // The stub web view turns this into onDownloadRequested, and the activity must answer with
        // an ACTION_VIEW intent for the same address.
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "agent", "attachment; filename=77.pdf", "application/pdf", 1024)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(url), view.data)
    }

    @Test
    fun fileInputGetsTheChosenFileOrNothingWhenCancelled() {
        val activity = start(*BLUETOOTH)
        val chosen = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen.add(it) }
        val file = Uri.parse("content://media/receipt.jpg")

        assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // receiveResult calls the activity's onActivityResult, which has to pass the result on to
        // the web view for the callback to get the file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))

        // The stub forgets its callback after each result, so a second pick needs a new
        // onShowFileChooser call; this one is cancelled.
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Two values in all means each chooser was answered exactly once: the file first, then
        // null for the cancel.
        assertEquals(2, chosen.size)
        assertArrayEquals(arrayOf(file), chosen[0])
        assertNull(chosen[1])
    }

    companion object {
        const val PAGE = "https://mpp.example/mpp"
        /**
         * The set that start grants and that an ungranted start must request.
         */
        val BLUETOOTH = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN)

        /** Starts the manifest's launcher activity with these permissions granted. */
        fun start(vararg granted: String): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*granted)
            // The assertion below checks that the manifest's launcher really is MainActivity;
            // setup() then takes it through create, start and resume.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            assertEquals(MainActivity::class.java.name, launch.component!!.className)
            return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        }

        /**
         * Gives -1 when nothing has been stored.
         */
        fun printSetting() = RuntimeEnvironment.getApplication()
            .getSharedPreferences("PRINTER_SETTINGS", Context.MODE_PRIVATE).getInt("PRINT_SETTING", -1)
    }
}
