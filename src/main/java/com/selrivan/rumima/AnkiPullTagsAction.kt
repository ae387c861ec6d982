/*
 * Wires a no-argument action to the activity's tag-based pull.
 */
package com.selrivan.rumima

/** Pulls into the selected node using the tags typed in the tags field. */
class AnkiPullTagsAction(private val activity: MainActivity) : () -> Unit {
    /**
     * The tags text is trimmed first, so a blank field passes an empty string.
     */
    override fun invoke() = activity.doPull(activity.selected, activity.ankiTagsEdit.text.toString().trim())
}
