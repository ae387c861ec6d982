/*
 * Action callback that starts an Anki sync in the push direction through the activity.
 */
package com.selrivan.rumima

class AnkiPushAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.doAnkiSync(MainActivity.SyncDir.PUSH)
}
