/*
 * Key-value settings kept in a properties file of the given name under the app's files dir.
 * Values are read from the file when the Property is created; writeProperties saves them.
 */
package com.galvivo.base

import com.galvivo.core.HiveCoreInitializer
import java.io.File
import java.util.Properties

class Property(private val fileName: String) {
    private val file: File
        get() = File(HiveCoreInitializer.initContext.filesDir, fileName)
    private val properties = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    fun getValue(key: String): String? = properties.getProperty(key)

    fun setValue(key: String, value: String) {
        properties.setProperty(key, value)
    }

    fun writeProperties() {
        file.outputStream().use { properties.store(it, null) }
    }
}
