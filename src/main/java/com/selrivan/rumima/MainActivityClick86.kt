package com.selrivan.rumima

import android.app.AlertDialog
import android.view.View

/* Click listener that forwards the captured dialog state to MainActivity. */
class MainActivityClick86(
    val dialog: AlertDialog,
    val activity: MainActivity,
    val index: Int,
    val text: String,
    val text1: String,
    val text2: String,
    val value: (String) -> String,
    val value1: (String) -> String,
) : View.OnClickListener {
    /**
     * The view that was clicked is passed last, after the captured dialog state and both
     * transforms.
     */
    override fun onClick(view: View?) = MainActivity.handleClick86(
        dialog, activity, index, text, text1, text2, value, value1, view
    )
}
