/*
 * Turns a JSON array of base64 PNG data URLs into bitmaps, skipping any entry that fails a check
 * rather than failing the whole call. Each entry is first measured with a bounds-only decode, so
 * its size is known before memory is spent on a full decode. If memory runs out, the bitmaps
 * decoded so far are still returned.
 */
package app.garrania.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import org.json.JSONArray

object RemoteImageDisplay {
    fun decode(images: JSONArray?): List<Bitmap> {
        // Arrays with more than 64 entries are rejected outright, as is a null array.
        if (images == null || images.length() > 64) return emptyList()
        val decoded = mutableListOf<Bitmap>()
        var pixels = 0L
        try {
            for (index in 0 until images.length()) {
                val image = images.optString(index)
                if (!image.startsWith("data:image/png;base64,")) continue
                if (image.length > 2_800_000) continue
                val payload = try {
                    Base64.decode(image.substring("data:image/png;base64,".length), Base64.DEFAULT)
                } catch (e: IllegalArgumentException) { continue }
                try {
                    // The 24-byte minimum guarantees that the 8-byte signature slice below never
                    // reads past the end of the payload.
                    if (payload.size > 2_097_152 || payload.size < 24) continue
                    val signature = byteArrayOf(
                        0x89.toByte(), 0x50, 0x4E, 0x47,
                        0x0D, 0x0A, 0x1A, 0x0A,
                    )
                    // A payload whose first eight bytes differ from the signature table is skipped
                    // before any bitmap decode.
                    if (!payload.copyOfRange(0, signature.size).contentEquals(signature)) continue
                    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(payload, 0, payload.size, probe)
                    if (probe.outWidth !in 1..2048 || probe.outHeight !in 1..2048) continue
                    val area = probe.outWidth.toLong() * probe.outHeight.toLong()
                    val budget = 16_777_216L
                    // The check is written as a subtraction so the sum cannot overflow. For
                    // example, with 16,000,000 pixels already used, only 777,216 remain, so a
                    // 1000×1000 image is skipped.
                    if (area > budget - pixels) continue
                    val bitmap = BitmapFactory.Options().let { options ->
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888
                        BitmapFactory.decodeByteArray(payload, 0, payload.size, options)
                    }
                    // A failed decode, or one whose size differs from the probe, is recycled and
                    // not counted against the budget.
                    if (bitmap == null || bitmap.width != probe.outWidth || bitmap.height != probe.outHeight) {
                        bitmap?.recycle()
                    } else {
                        pixels += area
                        decoded += bitmap
                    }
                } finally {
                    // The decoded bytes are zeroed for every entry, including entries skipped by
                    // `continue`.
                    payload.fill(0)
                }
            }
        } catch (e: OutOfMemoryError) {
            // Return the images decoded before memory ran out.
        }
        return decoded
    }
}
