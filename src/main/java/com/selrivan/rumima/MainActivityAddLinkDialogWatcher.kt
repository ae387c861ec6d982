/*
 * Watches the link target field and moves the kind spinner to position 2 for http or https
 * addresses, to 1 for targets ending in one of four map file extensions, and to 0 for anything
 * else. Only afterTextChanged does work; the other two callbacks are empty.
 */
package com.selrivan.rumima

import android.text.Editable
import android.text.TextWatcher
import android.widget.Spinner

/** Selects the link kind from the typed target: web address, map file or anything else. */
class MainActivityAddLinkDialogWatcher internal constructor(
    private val kindSpinner: Spinner,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = kindSpinner.run {
        val t = s?.toString()?.trim().orEmpty()
        val idx = when {
            t.startsWith("http://") || t.startsWith("https://") -> 2
            // A target without a dot gives an empty extension and falls to 0. Case is ignored, so
            // "Plan.MM" gives "mm" and selects 1.
            t.substringAfterLast('.', "").lowercase() in setOf("rmmx", "mm", "smmx", "drawio") -> 1
            else -> 0
        }
        // Skips setSelection when the spinner already shows the chosen kind.
        if (selectedItemPosition != idx) setSelection(idx)
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }
}
