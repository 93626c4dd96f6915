/*
 * Reads the whole body of a multipart form part as UTF-8 text, then closes its stream.
 */
package talnevo.services

import javax.servlet.http.Part

object PartDecoderService
{
    fun toString(part: Part): String
    {
        return part.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
