package com.selrivan.rumima

// Reports a reload that discarded the local edits.
internal class ExternalChangeReload(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Status text only; this neither reloads nor touches the edits.
        activity.setInfo("🔄 Reloaded — discarded local edits")
    }
}
