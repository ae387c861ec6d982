/*
 * Completion step of a linked-map mirror run. It frees one in-flight slot, adds the fetch outcome
 * to the run's tallies and then asks the activity to continue.
 */
package com.selrivan.rumima

/** Linked-map mirror: when one fetch settles, record its outcome and move to the next. */
class MirrorLinkedNextCallback(private val run: MainActivity.LinkedMirrorRun, private val activity: MainActivity) : (MainActivity.LinkedOutcome) -> Unit {
    override fun invoke(outcome: MainActivity.LinkedOutcome) {
        run.running--
        when (outcome) {
            MainActivity.LinkedOutcome.FETCHED -> run.got++
            MainActivity.LinkedOutcome.KEPT -> run.kept++
            MainActivity.LinkedOutcome.MISSING -> run.missing++
            MainActivity.LinkedOutcome.FAILED -> run.failed++
        }
        // The running count and the tallies are updated before mirrorLinkedNext, so it sees the
        // current totals.
        activity.mirrorLinkedNext(run)
    }
}
