/*
 * Shows the labels as single-choice rows, and each row can be picked only when the Boolean of the
 * item at the same position is true. The items and labels lists must stay aligned index for index.
 */
package com.selrivan.rumima

import android.widget.ArrayAdapter

import kotlin.Pair

/** Single-choice list whose rows are enabled by each item's flag. */
class MainActivityChooseAdapter internal constructor(
    activity: MainActivity,
    private val items: List<Pair<String, Boolean>>,
    labels: List<String>,
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_list_item_single_choice,
    labels
) {
    override fun isEnabled(position: Int): Boolean = items[position].second
    override fun areAllItemsEnabled(): Boolean = false
}
