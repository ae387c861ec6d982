/*
 * No-argument action that asks the activity to toggle its panel.
 */
package com.selrivan.rumima

class TogglePanelAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.togglePanel()
}
