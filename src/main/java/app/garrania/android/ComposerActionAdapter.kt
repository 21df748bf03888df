/*
 * Presents the Compose menu's actions as list rows: each row copies its button's text, can be
 * picked only while that button is enabled, and uses the muted colour when it cannot.
 */
package app.garrania.android

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

class ComposerActionAdapter(
    private val activity: MainActivity,
    private val actions: List<Button>
) : ArrayAdapter<Button>(activity, android.R.layout.simple_list_item_1, actions) {
    /**
     * False makes the list consult isEnabled for each row, so disabled actions cannot be clicked.
     */
    override fun areAllItemsEnabled() = false
    override fun isEnabled(position: Int) = actions[position].isEnabled

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        view.text = actions[position].text
        view.setTextColor(
            activity.getColor(if (isEnabled(position)) R.color.flow_text else R.color.flow_muted)
        )
        view.minimumHeight = activity.dp(52)
        return view
    }
}
