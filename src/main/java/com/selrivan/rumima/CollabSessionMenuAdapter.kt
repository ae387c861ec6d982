/*
 * A one-line list adapter that recolors each row's text with paneInk. A row whose view is not a
 * TextView keeps its default color, and the rows list stays owned by the caller.
 */
package com.selrivan.rumima

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class CollabSessionMenuAdapter(
    activity: MainActivity,
    rows: ArrayList<String>,
    private val paneInk: Int
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    = super.getView(position, convertView, parent).also { (it as? TextView)?.setTextColor(paneInk) }
}
