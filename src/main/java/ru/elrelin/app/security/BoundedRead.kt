/*
 * Reads a whole stream into memory with a size limit: at most the given number of bytes, and an
 * IOException when the stream holds more. Callable as a function or as an extension.
 */
package ru.elrelin.app.security

import java.io.IOException
import java.io.InputStream

/**
 * Reads the stream to its end, which must come within [limit] bytes; a longer stream throws
 * IOException. The scratch buffer is zeroed before returning.
 */
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val buffer = ByteArray(limit + 1)
    var total = 0
    try {
        // One byte past the limit is enough to tell that the stream is too long.
        while (total < buffer.size) {
            val count = read(buffer, total, buffer.size - total)
            if (count < 0) break
            total += count
        }
        if (total > limit) throw IOException("Stream exceeds $limit bytes")
        return buffer.copyOf(total)
    } finally {
        buffer.fill(0)
    }
}

/** The same read in function form; the JVM name avoids the clash with the extension. */
@JvmName("readBytesBoundedFrom")
internal fun readBytesBounded(stream: InputStream, limit: Int): ByteArray = stream.readBytesBounded(limit)
