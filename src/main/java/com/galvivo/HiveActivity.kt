/*
 * The game's Activity calls onNewIntent and onResume from its own; each call is handed to every
 * registered listener in the order they registered.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import com.galvivo.ui.OnActivityLifecycle

object HiveActivity {
    private val listeners = mutableListOf<OnActivityLifecycle>()

    internal fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        listeners.add(listener)
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        listeners.forEach { it.onNewIntent(activity, intent) }
    }

    fun onResume(activity: Activity) {
        listeners.forEach { it.onResume(activity) }
    }
}
