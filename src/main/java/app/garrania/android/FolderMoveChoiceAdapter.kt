/*
 * Lists folder names in the platform's select-dialog row layout for the Move to folder dialog.
 */
package app.garrania.android

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class FolderMoveChoiceAdapter(
    private val activity: MainActivity,
    labels: List<String>
) : ArrayAdapter<String>(
    activity,
    android.R.layout.select_dialog_item,
    labels
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        (view as? TextView)?.setTextColor(activity.getColor(R.color.flow_text))
        return view
    }
}
