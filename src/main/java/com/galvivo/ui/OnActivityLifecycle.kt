package com.galvivo.ui

import android.app.Activity
import android.content.Intent

/**
 * A part of the SDK that hears the game Activity's calls through HiveActivity; each does nothing
 * unless overridden.
 */
abstract class OnActivityLifecycle {
    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    open fun onResume(activity: Activity) {}
}
