/*
 * The core's log: every message goes to android.util.Log under one tag.
 */
package com.galvivo.core

import android.util.Log

object Logger {
    private const val TAG = "HiveCore"

    enum class LogType { Debug, Warning }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun coreLog(message: String, type: LogType = LogType.Debug) {
        when (type) {
            LogType.Debug -> d(message)
            LogType.Warning -> w(message)
        }
    }
}
