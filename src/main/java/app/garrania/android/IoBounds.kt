package app.garrania.android

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun readBounded(input: InputStream, limit: Int): ByteArray = input.readBounded(limit)

// Same JVM signature as the form above, so the extension takes another JVM name.
@JvmName("readBoundedFrom")
fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    try {
        while (true) {
            val count = read(chunk)
            if (count < 0) return output.toByteArray()
            // Written as size <= limit - count so that size + count cannot overflow Int.
            check(output.size() <= limit - count)
            output.write(chunk, 0, count)
        }
    } finally {
        chunk.fill(0)
    }
}
