/*
 * Lets the user choose 2-inch or 3-inch receipt paper and stores the choice as PRINT_SETTING in
 * the PRINTER_SETTINGS preferences, where both print paths read it. onResume selects the toggle
 * button that matches the stored value. The toggle listener writes a new value whenever a button
 * becomes checked.
 */
package com.eltevel.occswallet.webview

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButtonToggleGroup

class PrinterSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_settings)

        findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).addOnButtonCheckedListener { group, checkedId, isChecked ->
            Log.d("TOGGLE BUTTON", "$checkedId is checked $isChecked, "+ R.id.in2)
            // The listener also fires when a button becomes unchecked; only the newly checked
            // button writes a value.
            if(isChecked) {
                if (checkedId == R.id.in2) {
                    Log.d("PRINTER SETTINGS", "2 Inch")
                    val sharedPref = getSharedPreferences("PRINTER_SETTINGS", MODE_PRIVATE).edit()
                    sharedPref.putInt("PRINT_SETTING", 0)
                    sharedPref.apply()
                }
                else {
                    Log.d("PRINTER SETTINGS", "3 Inch")
                    val sharedPref = getSharedPreferences("PRINTER_SETTINGS", MODE_PRIVATE).edit()
                    sharedPref.putInt("PRINT_SETTING", 1)
                    sharedPref.apply()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val prefs = getSharedPreferences("PRINTER_SETTINGS", MODE_PRIVATE) ?: return
        // A missing key gives 1, so a fresh install shows 3-inch selected.
        val print_setting = prefs.getInt("PRINT_SETTING", 1)
        if(print_setting == 0)
            findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).check(R.id.in2)
        else
            findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).check(R.id.in3)
    }
}
