package com.selrivan.rumima

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

/** Checked-change listener that forwards the captured views to MainActivity. */
class MainActivityCheckedChange79(
    val field: EditText,
    val view: TextView,
    val activity: MainActivity,
    val text: String,
    val view1: TextView,
    val box: CheckBox,
    val view2: EditText,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Both the captured views and the toggled button with its new state go to
     * MainActivity.handleCheckedChange79 unchanged.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) = MainActivity.handleCheckedChange79(
        field, view, activity, text, view1, box, view2, button, isChecked
    )
}
