/*
 * Shows each recent-map row in the stock one-text list item as two lines: the icon, the name and
 * the queued or local-only tags, then a smaller dead-coloured folder line.
 */
package com.selrivan.rumima

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

// Open-map history row: small grey folder line under the name.
class RecentRowAdapter(
    activity: MainActivity,
    private val rows: List<MainActivity.RecentRow>,
    private val dead: Int,
    private val blue: Int,
    private val yellow: Int
) : ArrayAdapter<MainActivity.RecentRow>(activity, android.R.layout.simple_list_item_1, rows) {
    override fun getView(p: Int, cv: View?, parent: ViewGroup): View {
        val tv = super.getView(p, cv, parent) as TextView
        val r = rows[p]
        // Missing is checked first, so a missing cloud map shows the warning icon, not the cloud.
        val icon = when {
            r.missing -> "⚠  "
            r.inCloud -> "☁  "
            else -> "📁  "
        }
        val queueTag = (if (r.queued) "  ⇡" else "") +
                       (if (r.localOnly) "  🚫" else "")
        val rowText = icon + r.name + queueTag + "\n     " + r.folder
        val sp = SpannableString(rowText)
        // Index just past the newline, where the folder line starts; the size and colour spans
        // below run from there to the end.
        val cut = rowText.indexOf('\n') + 1
        sp.setSpan(RelativeSizeSpan(0.72f), cut, rowText.length, 0)
        sp.setSpan(ForegroundColorSpan(dead), cut, rowText.length, 0)
        if (r.missing) sp.setSpan(StrikethroughSpan(), 0, cut, 0)
        tv.text = sp
        // The colour span keeps the folder line dead-coloured, so this colour only shows on the
        // first line.
        tv.setTextColor(if (r.missing) dead else if (r.inCloud) blue else yellow)
        return tv
    }
}
