/*
 * Pushes each edit of one draft field into the update callback, then tells the activity's model
 * that this draft changed.
 */
package app.garrania.android

import android.text.Editable
import android.text.TextWatcher

class DraftFieldTextWatcher(
    private val update: (String) -> Unit,
    private val activity: MainActivity,
    private val draft: DraftEditor,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text reaches update as an empty string.
        update(sequence?.toString().orEmpty())
        activity.model.draftChanged(draft)
    }

    override fun afterTextChanged(sequence: Editable?) = Unit
}
