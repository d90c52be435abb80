/*
 * Checks that HiveContext.updateLocale, after core initialization, returns a context whose
 * resources use the requested locale, that the tag zh-hant resolves to Traditional Chinese, and
 * that an empty tag hands back the context from the previous call.
 */
package com.galvivo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HiveContextTest {
    @Test
    fun updateLocaleChangesResourceLocaleUnlessEmpty() {
        HiveCoreInitializer.initialize(RuntimeEnvironment.getApplication())
        assertEquals(Locale("ko"), HiveContext.updateLocale("ko").resources.configuration.locales[0])
        val traditional = HiveContext.updateLocale("zh-hant")
        assertEquals(Locale.TRADITIONAL_CHINESE, traditional.resources.configuration.locales[0])
        assertSame(traditional, HiveContext.updateLocale(""))
    }
}
