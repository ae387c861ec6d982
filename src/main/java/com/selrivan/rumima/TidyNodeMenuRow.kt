package com.selrivan.rumima

// One row of the per-node tidy menu: its label, whether it is enabled,
// and the action it runs.
data class TidyNodeMenuRow(
    val label: String,
    val enabled: Boolean,
    val run: () -> Unit,
)
