/*
 * Exposes attachment files through the AndroidX FileProvider without extra behaviour.
 */
package app.garrania.android

import androidx.core.content.FileProvider

class AttachmentFileProvider : FileProvider()
