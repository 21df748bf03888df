/*
 * Holds one template chosen for a draft: its field names, a preview version counted from 1, and
 * the last rendered subject, body and values.
 */
package app.garrania.android

import android.graphics.Bitmap
import app.garrania.transfer.InlineImage

class TemplateReview(
    val row: TemplateRow,
    val fields: List<String>,
    val version: Long,
    val subject: String? = null,
    val body: String? = null,
    val html: String? = null,
    val images: Map<String, InlineImage> = emptyMap(),
    val inlineImages: Map<String, Bitmap> = emptyMap(),
    val values: String? = null,
    val rendered: String? = null,
)
