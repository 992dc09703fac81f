/*
 * Reads the whole body of a multipart form part as UTF-8 text and closes its stream.
 */
package talnevo.services

import javax.servlet.http.Part

object PartDecoderService {
    fun toString(part: Part): String = part.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
}
