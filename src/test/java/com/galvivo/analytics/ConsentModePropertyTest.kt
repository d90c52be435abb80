/*
 * Checks ConsentModeProperty's stored consent statuses and its conversion of a legacy format kept
 * per provider. provider builds one legacy entry, and describe flattens statuses into lists that
 * assertEquals can compare field by field. The tests expect each write to go before the statuses
 * already stored, both on disk and on load. A legacy value found in storage must be converted on
 * load. Conversion turns providers into the fixed consent types plus one entry for each provider.
 */
package com.galvivo.analytics

import com.galvivo.Analytics.ConsentMode.ConsentStatus
import com.galvivo.analytics.consentmode.ConsentModeProperty
import com.galvivo.analytics.consentmode.ConsentModeProperty.addMonthsWithCalendar
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentModePropertyTest {
    @Before
    fun setUp() {
        HiveCoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    private fun provider(name: String, dataUsage: String, personalization: String, date: Long, expired: Long = 0L) =
        JSONObject().put("providerName", name).put("consentForDataUsage", dataUsage)
            .put("consentForPersonalization", personalization).put("consentDate", date).put("expiredDate", expired)

    private fun describe(statuses: List<ConsentStatus>) =
        statuses.map { listOf(it.id, it.granted, it.consentDate, it.expiredDate) }

    @Test
    fun writtenStatusesMergeAndAreStored() {
        ConsentModeProperty.writeConsentStatus(mutableListOf(ConsentStatus("ad_user_data", true, 1L, 2L)))
        // The later write ends up first in the stored array.
        ConsentModeProperty.writeConsentStatus(mutableListOf(ConsentStatus("analytics_storage", false, 3L, 4L)))

        // A fresh Property reads the file when it is created, so this checks what reached disk,
        // not only memory.
        val stored = JSONArray(Property("analytics_consent_mode.dat").getValue("ConsentStatus"))
        val expected = listOf(listOf("analytics_storage", false, 3L, 4L), listOf("ad_user_data", true, 1L, 2L))
        assertEquals(expected, describe((0 until 2).map { ConsentStatus.fromJson(stored.getJSONObject(it)) }))
        assertEquals(expected, describe(ConsentModeProperty.loadConsentStatus()!!.take(2)))
    }

    @Test
    fun legacyValueIsConvertedOnLoad() {
        val legacy = JSONArray()
            .put(provider("adjust", "denied", "denied", 1000L, 8000L))
            .put(provider("main", "granted", "granted", 500L))
            .put(provider("google", "granted", "granted", 2000L, 9000L))
        // The Lazy behind the private property is read by reflection, so the legacy value goes
        // into the same Property instance that loadConsentStatus reads, without a file write.
        @Suppress("UNCHECKED_CAST")
        val property = ConsentModeProperty::class.java.getDeclaredField("property\$delegate")
            .apply { isAccessible = true }.get(ConsentModeProperty) as Lazy<Property>
        property.value.setValue("ConsentStatus", legacy.toString())

        // The granted provider's date wins over the earlier denied one; providers in fixed order.
        val expiry = 2000L.addMonthsWithCalendar(14)
        // Here adjust is denied at 1000 and google granted at 2000, so the three types use 2000
        // and an expiry 14 months later. google and adjust keep their own dates, and main gives no
        // entry.
        assertEquals(
            listOf(
                listOf("ad_user_data", true, 2000L, expiry),
                listOf("ad_personalization", true, 2000L, expiry),
                listOf("google", true, 2000L, 9000L),
                listOf("adjust", false, 1000L, 8000L),
                listOf("analytics_storage", true, 2000L, expiry),
            ),
            describe(ConsentModeProperty.loadConsentStatus()!!)
        )
    }

    @Test
    fun allDeniedTakesEarliestDateAndNoAnalyticsWithoutGoogle() {
        val legacy = JSONArray()
            .put(provider("appsflyer", "denied", "denied", 3000L, 7000L))
            .put(provider("adjust", "denied", "denied", 1000L, 8000L))
        // convertConsentFormat takes and returns JSON text, so the result is parsed here.
        val converted = JSONArray(ConsentModeProperty.convertConsentFormat(legacy.toString()))
        val expiry = 1000L.addMonthsWithCalendar(14)
        // With every provider denied, the earliest date, 1000 from adjust, is used for both ad
        // types, with an expiry 14 months later. Without google, no analytics_storage entry is
        // made.
        assertEquals(
            listOf(
                listOf("ad_user_data", false, 1000L, expiry),
                listOf("ad_personalization", false, 1000L, expiry),
                listOf("appsflyer", false, 3000L, 7000L),
                listOf("adjust", false, 1000L, 8000L),
            ),
            describe((0 until converted.length()).map { ConsentStatus.fromJson(converted.getJSONObject(it)) })
        )
    }

    @Test
    fun nothingToConvertGivesEmptyArray() {
        // A list with only main, entries without a provider name, and text that isn't JSON each
        // give an empty array instead of throwing.
        assertEquals("[]", ConsentModeProperty.convertConsentFormat(JSONArray().put(provider("main", "granted", "granted", 1L)).toString()))
        assertEquals("[]", ConsentModeProperty.convertConsentFormat("[{\"consentDate\":1}]"))
        assertEquals("[]", ConsentModeProperty.convertConsentFormat("not json"))
    }
}
