package com.galvivo.push.data

/**
 * The data of the push that opened the app, kept until it is handled.
 */
object CachedPushActiveAppData {
    private val data = mutableMapOf<String, String>()

    @Synchronized
    fun setData(pushData: Map<String, String>) {
        data.clear()
        data.putAll(pushData)
    }

    @Synchronized
    fun getString(key: String): String? = data[key]

    @Synchronized
    fun clear() {
        data.clear()
    }
}
