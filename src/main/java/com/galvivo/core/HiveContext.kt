/*
 * Holds the Context used for resources and replaces it with a copy whose configuration carries a
 * requested locale. Until a context is set, reads fall back to HiveCoreInitializer.initContext.
 * updateLocale passes a language tag through wrap and stores the result, so later reads see the
 * new locale.
 */
package com.galvivo.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * 리소스 Context 업데이트 클래스
 */
internal object HiveContext {
    private var resourceContextField: Context? = null
    var resourceContext: Context
        get() {
            return resourceContextField ?: HiveCoreInitializer.initContext
        }
        set(value) {
            resourceContextField = value
            // The application context seeds initContext only while initContext is still
            // uninitialized, so an existing init context is never replaced.
            if (!HiveCoreInitializer.isInitContextInitialized()) {
                HiveCoreInitializer.initContext = value.applicationContext
            }
        }

    /**
     * 언어 설정 업데이트
     */
    fun updateLocale(language: String): Context {
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        } else {
            val context = wrap(resourceContext, language)
            resourceContext = context
        }
        return resourceContext
    }

    /**
     * Context Locale 업데이트
     */
    fun wrap(context: Context, locale: Locale): Context {
        // The configuration is copied so that the source context's configuration is left
        // unchanged.
        val config = Configuration(context.resources.configuration)
        // Only the first locale in the list is compared. When it already matches, the same context
        // is returned and no new configuration context is created.
        if (getSystemLocale(config) != locale) {
            setSystemLocale(config, locale)
            return context.createConfigurationContext(config)
        }
        return context
    }

    fun wrap(context: Context, language: String): Context =
        when (language) {
            "zh-hans" -> wrap(context, Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> wrap(context, Locale.TRADITIONAL_CHINESE)
            else -> wrap(context, Locale(language))
        }

    private fun getSystemLocale(config: Configuration): Locale =
        config.locales[0]

    private fun setSystemLocale(config: Configuration, locale: Locale) =
        config.setLocale(locale)
}
