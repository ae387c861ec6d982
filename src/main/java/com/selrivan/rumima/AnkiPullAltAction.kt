/*
 * Action callback that, like the plain pull action, starts a pull sync.
 */
package com.selrivan.rumima

class AnkiPullAltAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.doAnkiSync(MainActivity.SyncDir.PULL)
}
