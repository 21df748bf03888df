/*
 * Passes each dialog it receives on to the activity's trackPrivateDialog.
 */
package app.garrania.android

import android.app.Dialog

class PrivateDialogTracker(
    private val activity: MainActivity,
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) = activity.trackPrivateDialog(dialog)
}
