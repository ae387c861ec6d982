/*
 * Action callback that, like the plain push action, starts a push sync.
 */
package com.selrivan.rumima

class AnkiPushAltAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.doAnkiSync(MainActivity.SyncDir.PUSH)
}
