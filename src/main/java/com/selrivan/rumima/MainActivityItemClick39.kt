package com.selrivan.rumima

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView

import java.util.ArrayList

/** Item click listener that forwards the captured dialog state to MainActivity. */
class MainActivityItemClick39(
    val flag: Boolean,
    val dialog: AlertDialog,
    val activity: MainActivity,
    val text: String,
    val otherFlag: Boolean,
    val list: ArrayList<*>,
) : AdapterView.OnItemClickListener {
    /**
     * Adds no logic of its own; every captured value and the click arguments are passed unchanged
     * to MainActivity.handleItemClick39.
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) = MainActivity.handleItemClick39(
        flag, dialog, activity, text, otherFlag, list, parent, view, position, id
    )
}
