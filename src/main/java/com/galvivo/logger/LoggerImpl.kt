/*
 * The SDK modules' log, written to android.util.Log. dL carries the detailed (local) text and dR
 * the short text that may be kept in release logs.
 */
package com.galvivo.logger

import android.util.Log

object LoggerImpl {
    private const val TAG = "Hive"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun dL(message: String) {
        Log.d(TAG, message)
    }

    fun dR(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
