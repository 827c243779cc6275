/*
 * Callbacks that UARTManager invokes on device attach, device detach and service binding.
 */
package com.elderex.iot.uart

interface UartListener {
    fun onAttached()
    fun onDetached()
    fun onServiceReady()
}
