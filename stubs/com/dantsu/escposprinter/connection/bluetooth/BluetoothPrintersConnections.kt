// Stand-in for com.dantsu.escposprinter (not served here): finds the paired printer.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass

object BluetoothPrintersConnections {
    /** The first bonded device of the imaging class, or null when there is none. */
    fun selectFirstPaired(): BluetoothConnection? =
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices
            ?.firstOrNull { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
            ?.let { BluetoothConnection(it) }
}
