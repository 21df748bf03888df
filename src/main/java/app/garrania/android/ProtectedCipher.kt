package app.garrania.android

import java.io.ByteArrayOutputStream
import javax.crypto.Cipher

fun finishProtectedCipher(
    cipher: Cipher,
    input: ByteArray,
    offset: Int = 0,
    length: Int = input.size - offset
): ByteArray {
    // Written as a subtraction so that offset + length cannot overflow Int for large arguments.
    require(offset >= 0 && length >= 0 && offset <= input.size - length)
    // Wipes the internal buffer so no plaintext stays behind once the result is copied out.
    val bytes = object : ByteArrayOutputStream() {
        fun erase() {
            buf.fill(0)
            reset()
        }
    }
    try {
        val limit = offset + length
        var start = offset
        while (start < limit) {
            // Feeds the cipher at most 16384 bytes per update call.
            val size = minOf(16384, limit - start)
            bytes.appendOutput(cipher.update(input, start, size))
            start += size
        }
        bytes.appendOutput(cipher.doFinal())
        return bytes.toByteArray()
    } finally {
        bytes.erase()
    }
}

// Same JVM signature as the top-level form, so the extension takes another JVM name.
@JvmName("finishProtectedCipherOn")
fun Cipher.finishProtectedCipher(
    input: ByteArray,
    offset: Int = 0,
    length: Int = input.size - offset
): ByteArray = finishProtectedCipher(this, input, offset, length)

private fun ByteArrayOutputStream.appendOutput(output: ByteArray?) {
    if (output == null) return
    try {
        write(output)
    } finally {
        // Each piece of cipher output is zeroed once copied, even when the write throws.
        output.fill(0)
    }
}
