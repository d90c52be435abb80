package com.galvivo.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/**
 * Starts the intent; when nothing can handle it, logs instead of throwing.
 */
internal fun Activity.startActivityCatching(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Logger.w("startActivity failed: $e")
    }
}
