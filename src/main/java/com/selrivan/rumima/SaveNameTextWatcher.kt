/*
 * After each change to the watched text, passes the dialog's name field, both info labels, the
 * sync checkbox and the cloud folder field to MainActivity.promptSaveNameRefreshTargets; unlike
 * SaveNameWatcher, it sets no user-edited flag.
 */
package com.selrivan.rumima

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class SaveNameTextWatcher(
    private val nameInput: EditText,
    private val localInfo: TextView,
    private val activity: MainActivity,
    private val localFolderRel: String,
    private val cloudInfo: TextView,
    private val syncCheck: CheckBox,
    private val cloudFolder: EditText
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        MainActivity.promptSaveNameRefreshTargets(
            nameInput, localInfo, activity, localFolderRel, cloudInfo, syncCheck, cloudFolder
        )
    }
    /**
     * TextWatcher requires the other two callbacks, and both do nothing here.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
