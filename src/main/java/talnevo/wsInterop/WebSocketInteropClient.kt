/*
 * Exchanges length-prefixed messages over a TCP socket: each message is a 4-byte big-endian length
 * followed by the payload. Reading starts only once handleRead is called. From then on,
 * bindListener alternately reads a length and then a payload of that size, passes each payload to
 * readHandler on one dedicated thread, and arms itself again. Writes add the length prefix and run
 * one at a time under a one-permit semaphore. When watched, a coroutine pings every five seconds
 * and reopens the socket once isConnected has been cleared.
 */
package talnevo.wsInterop

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousChannelGroup
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

import org.json.JSONObject

class WebSocketInteropClient(address: String, port: Int, watched: Boolean = false) : AutoCloseable {

    companion object {
        /**
         * One channel group, shared by every instance, with a cached thread pool started at 5
         * threads.
         */
        val nioPool = AsynchronousChannelGroup.withCachedThreadPool(Executors.newCachedThreadPool(), 5)

        fun create(): WebSocketInteropClient {
            return WebSocketInteropClient(System.getenv("WEBSOCKET_HOST") ?: "websocket", 9998)
        }
    }

    var socket: AsynchronousSocketChannel

    /**
     * Holds 4 while a length prefix is expected, and otherwise the payload size taken from that
     * prefix.
     */
    var nextReadLength = 4
    var readingLength = true
    var readLoopStarted = false
    var readHandler: (ByteBuffer) -> Unit = { _ -> }
    var isConnected = false
    var watcher: Job? = null
    /**
     * Received buffers are parsed and readHandler runs here, so handler calls never overlap.
     */
    val thread = newSingleThreadContext("processPool")
    // the channel takes one write at a time
    val writing = Semaphore(1)

    init {

        socket = AsynchronousSocketChannel.open(nioPool)
        try {
            socket.connect(InetSocketAddress(address, port)).get()
        } catch (ex: Exception) {
            // Frees the socket and the thread context before the exception reaches the caller.
            close()
            throw ex
        }
        isConnected = true

        if (watched) {
            // Periodically pings the peer and reconnects when the connection was lost
            watcher = GlobalScope.launch(newSingleThreadContext("InteropSocketWatcher")) {
                while (true) {
                    val data = ByteBuffer.wrap("PING".toByteArray())
                    // The result is ignored. Only a write that throws clears isConnected here.
                    write(data) {

                    }

                    if (!isConnected) {
                        println("[TC] WebSocketInterop socket closed, trying to reconnect")
                        try {
                            socket = AsynchronousSocketChannel.open()
                            socket.connect(InetSocketAddress(address, port)).get()
                            isConnected = true

                            // Starts a new read chain, because the old chain ended when the
                            // previous socket closed.
                            bindListener()
                        } catch (ex: Exception) {
                            isConnected = false
                            socket.close()
                        }
                    }

                    delay(5000)
                }
            }
        }
    }

    private fun bindListener() {
        if (socket.isOpen) {
            // For example, after a prefix of 12 this buffer holds 12 bytes.
            val buf = ByteBuffer.allocate(nextReadLength)

            socket.read(buf, null, object : CompletionHandler<Int, Void?> {
                override fun completed(result: Int, attachment: Void?) {
                    // A result of 0 or -1 counts as a lost connection. A zero-length payload gives
                    // an empty buffer, so its read returns 0 and the socket is closed.
                    if (result > 0) {
                        // a short read: read the rest into the same buffer
                        if (buf.hasRemaining()) return socket.read(buf, null, this)
                        GlobalScope.launch(thread) {
                            buf.position(0)
                            // The length prefix comes before each message
                            if (readingLength) {
                                // Reads big-endian, so the bytes 00 00 00 0C give 12.
                                nextReadLength = buf.int
                                readingLength = false
                                // Arms the next read only after the state is updated, so the next
                                // buffer has the new size.
                                bindListener()
                            } else {
                                buf.position(0)
                                readHandler(buf)
                                nextReadLength = 4
                                readingLength = true
                                bindListener()
                            }
                        }
                    } else {
                        isConnected = false
                        socket.close()
                    }
                }

                override fun failed(exc: Throwable, attachment: Void?) {
                    isConnected = false
                    socket.close()
                }
            })
        }
    }

    fun handleRead(handler: (ByteBuffer) -> Unit) {
        readHandler = handler

        if (!readLoopStarted) {
            // Only the first call starts the loop. Later calls just replace the handler.
            bindListener()
            readLoopStarted = true
        }
    }

    fun write(data: ByteBuffer, handler: (Boolean) -> Unit) {
        val lenBuffer = ByteBuffer.allocate(4)
        // The prefix is the whole backing array size, whatever the position or limit. A 5-byte
        // payload becomes 9 bytes: 00 00 00 05 and then the payload.
        lenBuffer.putInt(data.capacity())

        val realData = ByteBuffer.wrap(lenBuffer.array() + data.array())

        // Blocks the caller until the previous write ends. The permit is released on completion,
        // on failure or when an exception is caught.
        writing.acquire()
        try {
            socket.write(realData, null, object : CompletionHandler<Int, Void?> {
                override fun completed(result: Int, attachment: Void?) {
                    // a short write: write the rest
                    if (realData.hasRemaining()) return socket.write(realData, null, this)
                    writing.release()
                    handler(true)
                }

                override fun failed(exc: Throwable?, attachment: Void?) {
                    writing.release()
                    handler(false)
                }
            })

        } catch (ex: Exception) {
            writing.release()
            isConnected = false
            socket.close()
        }
    }

    fun sendJSON(json: JSONObject): WebSocketInteropClient {
        val data = ByteBuffer.wrap(json.toString().toByteArray())
        // Sends without waiting, and returns this so calls can be chained.
        write(data) {
        }

        return this
    }

    override fun close() {
        // Cancels the watcher first so it cannot reopen the socket after close.
        watcher?.cancel()
        socket.close()
        thread.close()
    }
}
