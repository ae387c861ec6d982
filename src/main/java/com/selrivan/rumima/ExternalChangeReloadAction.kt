/*
 * Puts a status message saying the map was reloaded and local edits dropped.
 */
package com.selrivan.rumima

internal class ExternalChangeReloadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.setInfo("🔄 Reloaded — discarded local edits") }
}
