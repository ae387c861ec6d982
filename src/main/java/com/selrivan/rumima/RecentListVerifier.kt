package com.selrivan.rumima

import kotlin.jvm.internal.Ref

// One meta call per recent Dropbox row, in sequence: a blank rev marks the
// row as gone, a non-blank one counts it as present; then the result is
// reported.
internal class RecentListVerifier(
    private val cloudRows: List<MainActivity.RecentRow>,
    private val goneLocal: List<MainActivity.RecentRow>,
    private val activity: MainActivity,
    private val rows: List<MainActivity.RecentRow>,
    private val okLocal: Int,
) : (String) -> Unit {
    override fun invoke(token: String) {
        val gone = ArrayList<MainActivity.RecentRow>()
        val ok = Ref.IntRef()

        // Each call starts only from the previous call's callback, so requests run one at a time
        // and the report fires once, after the last row.
        fun step(i: Int) {
            // With no cloud rows the report fires at once with ok = 0.
            if (i >= cloudRows.size) {
                MainActivity.verifyRecentListReport(
                    goneLocal, activity, rows, okLocal, cloudRows, ok.element, gone, true,
                )
                return
            }
            val row = cloudRows[i]
            Dropbox.meta(token, row.cloudPath!!, { m ->
                if (m.rev.isBlank()) gone.add(row) else ok.element++
                step(i + 1)
            }, { _ ->
                // Inconclusive is not actionable: don't flag the row.
                step(i + 1)
            })
        }
        step(0)
    }
}
