/*
 * Hosts the wallet web page in an AdvancedWebView and lets that page print receipts on a paired
 * Bluetooth ESC/POS printer through a JavaScript bridge. At startup it first gathers Bluetooth
 * permissions. On API 33 it asks for connect, scan and admin one at a time through three
 * permission launchers, and on other levels it asks for all three at once. Either path ends in
 * loadPage, which configures the web view, registers the bridge and loads the site. Activity
 * results are passed on to the web view, and the options menu opens PrinterSettingsActivity, whose
 * stored paper width is read again at print time.
 */
package com.eltevel.occswallet.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import im.delight.android.webview.AdvancedWebView

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only in loadPage; because it is lateinit, reading it before loadPage has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: AdvancedWebView
    /**
     * Pending file-chooser callback; onActivityResult hands it one Uri or null and then clears it,
     * so it fires at most once per request.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Request code that onActivityResult matches to tell a file-chooser result apart from other
     * results.
     */
    private val FILECHOOSER_RESULTCODE = 1234

    /**
     * The launchers are created as field initializers because registerForActivityResult must be
     * called before the activity is started. In this one, granting connect moves on to the scan
     * check, while refusing shows a dialog and stops the chain, so this path does not load the
     * page.
     */
    private val requestPermissionLauncher_Connect = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            checkBLSCAN()
        } else {
            AlertDialog.Builder(this).
            setTitle("Bluetooth Permissions").
            setMessage("Bluetooth connect Permission is required for printing receipts.").
            setPositiveButton("Ok", null).show()
        }
    }
    // Register the permissions callback, which handles the user's response to the
// system permissions dialog. Save the return value, an instance of
// ActivityResultLauncher, as an instance variable.
    private val requestPermissionLauncher_Scan = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            checkBLADMIN()
        } else {
            AlertDialog.Builder(this).
            setTitle("Bluetooth Permissions").
            setMessage("Bluetooth scan Permission is required for printing receipts.").
            setPositiveButton("Ok", null).show()
        }
    }
    // Register the permissions callback, which handles the user's response to the
// system permissions dialog. Save the return value, an instance of
// ActivityResultLauncher, as an instance variable.
    private val requestPermissionLauncher_Admin = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Last link of the API 33 chain: once admin is granted, the page loads.
            loadPage()
        } else {
            AlertDialog.Builder(this).
            setTitle("Bluetooth Permissions").
            setMessage("Bluetooth admin Permission is required for printing receipts.").
            setPositiveButton("Ok", null).show()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // SDK_INT is compared for equality, so only API 33 takes the step-by-step launcher chain;
        // every other level goes through the combined check below.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            checkBLConnect()
        } else {
            // The page loads at once only if all three permissions are already granted; a single
            // missing grant sends all three to the system dialog.
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                loadPage()
            } else {

                // The result arrives in onRequestPermissionsResult, which loads the page whatever
                // the user chose.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    9999
                )
            }
        }
    }

    /**
     * Each check handles three cases. If the permission is already granted, it moves on to the
     * next one. If a rationale is needed, it shows a dialog: Ok launches the request, and Later
     * leaves the chain stopped. Otherwise it launches the request directly. The order is connect,
     * scan, admin, then loadPage.
     */
    private fun checkBLConnect() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED -> {
                checkBLSCAN()
            }
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.BLUETOOTH_CONNECT) -> {

                AlertDialog.Builder(this).
                setTitle("Bluetooth Permissions").
                setMessage("Bluetooth connect Permission is required for printing receipts.").
                setPositiveButton("Ok") {_, _ ->
                    requestPermissionLauncher_Connect.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }.
                setNegativeButton("Later", null).show()
            }
            else -> {
                requestPermissionLauncher_Connect.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
    }

    private fun checkBLSCAN() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED -> {
                checkBLADMIN()
            }
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.BLUETOOTH_SCAN) -> {

                AlertDialog.Builder(this).
                setTitle("Bluetooth Permissions").
                setMessage("Bluetooth scan Permission is required for printing receipts.").
                setPositiveButton("Ok") {_, _ ->
                    requestPermissionLauncher_Scan.launch(Manifest.permission.BLUETOOTH_SCAN)
                }.
                setNegativeButton("Later", null).show()
            }
            else -> {
                requestPermissionLauncher_Scan.launch(Manifest.permission.BLUETOOTH_SCAN)
            }
        }
    }

    private fun checkBLADMIN() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED -> {
                loadPage()
            }
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.BLUETOOTH_ADMIN) -> {

                AlertDialog.Builder(this).
                setTitle("Bluetooth Permissions").
                setMessage("Bluetooth admin Permission is required for printing receipts.").
                setPositiveButton("Ok") {_, _ ->
                    requestPermissionLauncher_Admin.launch(Manifest.permission.BLUETOOTH_ADMIN)
                }.
                setNegativeButton("Later", null).show()
            }
            else -> {
                requestPermissionLauncher_Admin.launch(Manifest.permission.BLUETOOTH_ADMIN)
            }
        }
    }

    /**
     * These return the same launcher instances, so a request started from other code ends in the
     * callbacks registered above.
     */
    fun getRequestPermissionLauncher_Connect() : ActivityResultLauncher<String>{
        return requestPermissionLauncher_Connect
    }

    fun getRequestPermissionLauncher_Scan() : ActivityResultLauncher<String>{
        return requestPermissionLauncher_Scan
    }

    fun getRequestPermissionLauncher_Admin() : ActivityResultLauncher<String>{
        return requestPermissionLauncher_Admin
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Only the file-chooser code touches mUploadMessage; a cancelled chooser or a missing
        // intent delivers null, so the page's pending request still completes.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;

            val result = if (intent == null || resultCode != RESULT_OK) {
                null
            } else {
                intent.data
            }

            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        }
        // Every result, from the file chooser or not, also goes to the web view, which needs
        // webView to have been set by loadPage.
        webView.onActivityResult(requestCode, resultCode, intent)
    }

    val listener: AdvancedWebView.Listener = object : AdvancedWebView.Listener {

        // Downloads are not handled in the app; the URL is passed to whatever activity answers
        // ACTION_VIEW.
        override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        }
        // The remaining callbacks are empty, so page errors, page events and external page
        // requests get no reaction here.
        override fun onExternalPageRequest(url: String?) {
        }
        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        }
        override fun onPageStarted(url: String?, favicon: Bitmap?) {
        }
        override fun onPageFinished(url: String?) {
        }

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode and grantResults are not checked, so any permission result, granted or
        // denied, leads to loadPage.
        loadPage()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.optionmenu, menu)
        return true
    }

    /**
     * Returns true only for the printer settings item; every other item is reported as not
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var returnValue: Boolean = false
        val id = item.itemId

        if (id == R.id.printersettings_menu) {
            openPrinterSettings()
            returnValue = true
        }

        return returnValue
    }
    private fun openPrinterSettings() {
        startActivity(Intent(this, PrinterSettingsActivity::class.java))
    }
    /**
     * Each call looks up the view again, re-registers the listener, bridge and client, and reloads
     * the site, so calling it twice repeats the whole setup.
     */
    private fun loadPage(){
        webView = findViewById(R.id.webview)
        webView.setListener(this, listener)

        webView.settings.loadsImagesAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        // Exposes WebViewJavaScriptInterface to page scripts as the global object occsapp; only
        // its @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(WebViewJavaScriptInterface(this), "occsapp")
        webView.loadUrl("https://mpp.example/mpp")

        // Upgrade plain http navigations to https
        webView.setWebViewClient(object: WebViewClient()
        {
            // Returning true cancels the navigation. For example, an http link on the site's own
            // host passes the host test and is reloaded as https. A link to any other host, or a
            // URI with no host, is dropped and nothing is shown.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Keep the page, and with it the occsapp bridge, on its own site
                if (url != null && Uri.parse(url).host != "mpp.example") {
                    return true;
                }
                if (url != null && url.startsWith("http://")) {
                    val modifiedUrl = url.replace("http://", "https://");
                    view?.loadUrl(modifiedUrl)
                    return true;
                }

                return false;
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    private fun testPagePrint(){
        // The width lookup matches doWebViewPrint. A stored 0 means 48 mm paper with 32 characters
        // per line; anything else, including the default 1 when nothing is stored, means 72 mm
        // with 48 characters.
        val prefs = getSharedPreferences("PRINTER_SETTINGS", MODE_PRIVATE) ?: return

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

        // Connects to the first paired Bluetooth printer; 202 is the dpi argument of
        // EscPosPrinter.
        val printer = EscPosPrinter(BluetoothPrintersConnections.selectFirstPaired(), 202, printerWidthMM, charactersPerLine)

        // [C], [L] and [R] set the alignment within each line, and the logo drawable is converted
        // to the hex form the img tag expects. The 30-character rule fits both the 32-character
        // and the 48-character width.
        printer.printFormattedText("[C]<img>"
                + PrinterTextParserImg.bitmapToHexadecimalString(printer, ResourcesCompat.getDrawable(applicationContext.resources, R.drawable.rcpt_logo, null))
                + "</img>\n" +
                "[C]CC - 1234\n" +
                "[C]RECEIPT\n" +
                "[C]==============================\n" +
                "[L]Date[R]12-DEC-2023\n" +
                "[L]Receipt No[R]1234567890\n" +
                "[L]BillNo[R]1234567890\n" +
                "[C]==============================\n" +
                "[C]Consumer Details\n" +
                "[C]Shri. Sample Consumer Name\n" +
                "[L]Consumer Number[R]020150040851\n" +
                "[L]Bu-PC[R]4169-5\n" +
                "[C]==============================\n" +
                "[L]Receipt Type[R]Amount\n" +
                "[C]==============================\n" +
                "[L]01-Enery Bill[R]2000.00\n" +
                "[C]==============================\n" +
                "[L]Total[R]2000.00\n" +
                "[L]InWords[R]Two Thousand Only\n" +
                "[L]MOP[R]Cash\n" +
                "[C]==============================\n" +
                "[C]Online Collection Center System\n")
        printer.disconnectPrinter()
    }
}
