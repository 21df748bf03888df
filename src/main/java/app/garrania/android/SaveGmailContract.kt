/*
 * Builds a create-document request for raw bytes, using the input string as the suggested file
 * name. It adds the openable category so the picker offers only locations that can be opened as
 * streams.
 */
package app.garrania.android

import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContracts

class SaveGmailContract :
    ActivityResultContracts.CreateDocument("application/octet-stream") {
    override fun createIntent(context: Context, input: String): Intent =
        super.createIntent(context, input).addCategory(Intent.CATEGORY_OPENABLE)
}
