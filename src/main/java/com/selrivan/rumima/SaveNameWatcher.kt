/*
 * After each text change, marks the name as user-edited in a shared Ref.BooleanRef, then refreshes
 * the dialog through MainActivity.promptSaveNameRefreshTargets.
 */
package com.selrivan.rumima

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SaveNameWatcher(
    private val userEditedName: Ref.BooleanRef,
    private val nameInput: EditText,
    private val localInfo: TextView,
    private val activity: MainActivity,
    private val localFolderRel: String,
    private val cloudInfo: TextView,
    private val syncCheck: CheckBox,
    private val cloudFolder: EditText
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Any change sets the flag, programmatic setText included, and nothing here clears it;
        // because the ref is shared, whoever holds it sees the update.
        userEditedName.element = true
        MainActivity.promptSaveNameRefreshTargets(
            nameInput, localInfo, activity, localFolderRel, cloudInfo, syncCheck, cloudFolder
        )
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
