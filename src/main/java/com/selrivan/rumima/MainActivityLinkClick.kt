/*
 * Holds a link row's dialog, index, href, label, kind and two trimming functions. On click it
 * passes all of them, with the clicked view, to MainActivity.linkClick unchanged.
 */
package com.selrivan.rumima

import android.app.AlertDialog
import android.view.View

/* Click listener that forwards the captured dialog state to MainActivity. */
class MainActivityLinkClick(
    val dialog: AlertDialog,
    val activity: MainActivity,
    val index: Int,
    val href: String,
    val label: String,
    val kind: String,
    val trimLabel: (String) -> String,
    val trimHref: (String) -> String,
) : View.OnClickListener {
    override fun onClick(view: View?) = MainActivity.linkClick(
        dialog, activity, index, href, label, kind, trimLabel, trimHref, view
    )
}
