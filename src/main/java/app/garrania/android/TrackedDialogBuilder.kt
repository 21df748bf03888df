package app.garrania.android

import android.app.AlertDialog
import android.view.WindowManager

// Hands every created dialog to the tracker and keeps its window out of screenshots.
class TrackedDialogBuilder(
    activity: MainActivity,
    private val track: (AlertDialog) -> Unit
) : AlertDialog.Builder(activity) {
    override fun create(): AlertDialog = super.create().also { dialog ->
        track(dialog)
        // Tracked before securing; a dialog with no window is still tracked but gets no secure
        // flag.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
