package com.selrivan.rumima

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

/** Checked-change listener that forwards the captured views to MainActivity. */
class MainActivitySaveSyncCheckedChange(
    val nameInput: EditText,
    val localInfo: TextView,
    val activity: MainActivity,
    val localFolderRel: String,
    val cloudInfo: TextView,
    val syncCheck: CheckBox,
    val cloudFolder: EditText,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Both the captured views and the toggled button with its new state go to
     * MainActivity.saveSyncCheckedChange unchanged.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) = MainActivity.saveSyncCheckedChange(
        nameInput, localInfo, activity, localFolderRel, cloudInfo, syncCheck, cloudFolder, button, isChecked
    )
}
