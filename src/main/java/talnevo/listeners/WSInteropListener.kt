/*
 * Declares a companion function that accepts a ByteBuffer and does nothing with it.
 */
package talnevo.listeners

import java.nio.ByteBuffer

class WSInteropListener {
    companion object {
        fun doStuffYay(data: ByteBuffer) {
        }
    }
}
