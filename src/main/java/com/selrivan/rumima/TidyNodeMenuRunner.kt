package com.selrivan.rumima

// Runs the action of the picked menu row.
internal class TidyNodeMenuRunner(
    private val rows: ArrayList<TidyNodeMenuRow>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // No enabled check here; an out-of-range index throws.
        rows[i].run.invoke()
    }
}
