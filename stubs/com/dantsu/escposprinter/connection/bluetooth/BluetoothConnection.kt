// Stand-in for com.dantsu.escposprinter (not served here): the RFCOMM link to a paired printer.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID

class BluetoothConnection(private val device: BluetoothDevice) {
    private var socket: BluetoothSocket? = null

    /**
     * A failed connect throws IOException straight out here, whereas the library wraps it in
     * EscPosConnectionException.
     */
    fun connect() {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT).apply { connect() }
    }

    fun write(bytes: ByteArray) {
        socket!!.outputStream.run { write(bytes); flush() }
    }

    fun disconnect() {
        socket?.close()
        socket = null
    }

    companion object {
        private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
