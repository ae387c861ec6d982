package com.selrivan.rumima

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView

import java.util.ArrayList

/** Item click listener that forwards the captured dialog state to MainActivity. */
class MainActivityCloudBrowserItemClick(
    val pickFolder: Boolean,
    val dialog: AlertDialog,
    val activity: MainActivity,
    val path: String,
    val atRoot: Boolean,
    val nodes: ArrayList<Dropbox.Node>,
) : AdapterView.OnItemClickListener {
    /**
     * Adds no logic of its own; every captured value and the click arguments are passed unchanged
     * to MainActivity.cloudBrowserItemClick.
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) = MainActivity.cloudBrowserItemClick(
        pickFolder, dialog, activity, path, atRoot, nodes, parent, view, position, id
    )
}
