/*
 * File helpers for the SDK's stored data; paths given with a context are under its files dir.
 */
package com.galvivo.ui

import android.content.Context
import com.galvivo.core.Logger
import java.io.File

object Resource {
    fun isExistFile(context: Context, path: String): Boolean = File(context.filesDir, path).exists()

    fun writeFile(file: File, text: String) {
        file.writeText(text)
    }

    fun readFile(file: File): ByteArray? = runCatching { file.readBytes() }
        .onFailure { Logger.w("[Resource] readFile failed: $it") }
        .getOrNull()
}
