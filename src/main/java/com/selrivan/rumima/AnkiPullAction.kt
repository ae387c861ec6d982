/*
 * Action callback that starts an Anki sync in the pull direction through the activity.
 */
package com.selrivan.rumima

class AnkiPullAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.doAnkiSync(MainActivity.SyncDir.PULL)
}
