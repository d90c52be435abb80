/*
 * Persists the list of analytics consent statuses as a JSON array under one key of a Property
 * store, and reads it back. When it loads data in the legacy provider-keyed format, it converts
 * that data first. loadConsentStatus parses the stored array and routes it through
 * convertConsentFormat when the first entry carries providerName. writeConsentStatus calls
 * loadConsentStatus first so that stored entries missing from the new list are kept, then
 * serializes and saves the merged list. Conversion happens only on read, so a legacy value is
 * replaced by the new format the next time writeConsentStatus runs.
 */
package com.galvivo.analytics.consentmode

import com.galvivo.Analytics
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

object ConsentModeProperty {
    /**
     * The Property instance is created lazily, on the first load or write.
     */
    private val property by lazy { Property("analytics_consent_mode.dat") }

    private const val KEY = "ConsentStatus"

    internal fun loadConsentStatus(): MutableList<Analytics.ConsentMode.ConsentStatus>? {
        with(property) {
            // A missing or blank value returns null, which differs from the empty list returned
            // for an empty array or a parse failure.
            val value = getValue(KEY)?.takeIf { it.isNotBlank() } ?: return null
            val res = mutableListOf<Analytics.ConsentMode.ConsentStatus>()
            // A value that isn't a JSON array gives the empty list; an entry that fails fromJson is
            // skipped and the entries after it are still read.
            runCatching {
                val jsonArray = JSONArray(value)

                if (jsonArray.length() > 0) {
                    // Only the first element decides the format, so a mixed array is handled
                    // entirely according to that element's shape.
                    if (jsonArray.optJSONObject(0)?.has("providerName") == true) {
                        // Entries keyed by providerName are in the legacy format and are converted first
                        convertConsentFormat(value).let { jsonString ->
                            val arrayData = JSONArray(jsonString)
                            for (i in 0 until arrayData.length()) {
                                runCatching { res.add(Analytics.ConsentMode.ConsentStatus.fromJson(arrayData.optJSONObject(i))) }
                            }
                        }
                    } else {
                        for (i in 0 until jsonArray.length()) {
                            runCatching { res.add(Analytics.ConsentMode.ConsentStatus.fromJson(jsonArray.optJSONObject(i))) }
                        }
                    }
                }
            }

            return res
        }
    }

    internal fun writeConsentStatus(statusList: MutableList<Analytics.ConsentMode.ConsentStatus>) {
        runCatching {
            with(property) {
                // Loading first also converts any legacy value, so the write below always stores
                // the new format.
                val oldStatus = loadConsentStatus()

                // Stored entries whose id is not in statusList are appended to the caller's own
                // list, which is mutated; entries with a matching id are replaced by the new ones.
                // E.g. stored [a, b] with new [b'] gives [b', a].
                oldStatus?.forEach { oldItem ->
                    if (statusList.none { it.id == oldItem.id }) {
                        statusList.add(oldItem)
                    }
                }

                val res = JSONArray()
                statusList.forEach { item ->
                    res.put(item.toJson())
                }

                setValue(KEY, res.toString())
                // Errors in loading, serializing or writing are all swallowed, so a failed save is
                // not reported to the caller.
                writeProperties()
            }
        }
    }

    /**
     * Converts legacy provider-based consent data into the ConsentStatus JSON format.
     * Returns an empty JSON array when there is nothing to convert or conversion fails.
     */
    fun convertConsentFormat(oldJsonString: String): String {
        LoggerImpl.dR("[ConsentMode] Called convertConsentFormat()")
        LoggerImpl.dL("[ConsentMode] Called convertConsentFormat() \noldJsonString = ${oldJsonString}")
        return runCatching {
            val oldJsonArray = JSONArray(oldJsonString)
            val newJsonArray = JSONArray()

            // Entries named main are dropped; an entry without a providerName string makes
            // getString throw, and the whole conversion then yields an empty array.
            val providersWithoutMain = mutableListOf<JSONObject>()

            for (i in 0 until oldJsonArray.length()) {
                val item = oldJsonArray.getJSONObject(i)
                val providerName = item.getString("providerName")

                if (providerName != "main") {
                    providersWithoutMain.add(item)
                }
            }

            return@runCatching when(providersWithoutMain.isNotEmpty()) {
                true -> {
                    // If any provider granted data usage, the earliest consentDate among the
                    // granting providers is used; otherwise the earliest among all of them. E.g.
                    // google granted at 100 and adjust denied at 50 give granted with date 100,
                    // while both denied give denied with date 50.
                    val usageGranted = providersWithoutMain.any { it.getString("consentForDataUsage") == "granted" }
                    val candidate = if (usageGranted) providersWithoutMain.filter { it.getString("consentForDataUsage") == "granted" } else providersWithoutMain
                    val adUserDataConsentDate = candidate.minOf { it.getLong("consentDate") }
                    newJsonArray.put(JSONObject().apply {
                        put("id", "ad_user_data")
                        put("granted", if (usageGranted) "granted" else "denied")
                        put("consentDate", adUserDataConsentDate)
                        // The expiry is always 14 months after the chosen date rather than copied
                        // from a source entry.
                        put("expiredDate", adUserDataConsentDate.addMonthsWithCalendar(14))
                    })

                    val personalization = providersWithoutMain.any { it.getString("consentForPersonalization") == "granted" }
                    val candidate2 = if (personalization) providersWithoutMain.filter { it.getString("consentForPersonalization") == "granted" }
                    else providersWithoutMain
                    val adPersonalizationConsentDate = candidate2.minOf { it.getLong("consentDate") }
                    newJsonArray.put(JSONObject().apply {
                        put("id", "ad_personalization")
                        put("granted", if (personalization) "granted" else "denied")
                        put("consentDate", adPersonalizationConsentDate)
                        put("expiredDate", adPersonalizationConsentDate.addMonthsWithCalendar(14))
                    })

                    // Each listed provider that is present gets its own entry in this fixed order,
                    // with granted taken from consentForPersonalization and its stored expiredDate
                    // kept; only the first match per name is used.
                    listOf("google", "appsflyer", "adjust", "singular", "airbridge").forEach { providerName ->
                        providersWithoutMain.find { it.getString("providerName") == providerName }?.also { item ->
                            val date = item.getLong("consentDate")
                            newJsonArray.put(JSONObject().apply {
                                put("id", providerName)
                                put("granted", item.getString("consentForPersonalization"))
                                put("consentDate", date)
                                put("expiredDate", item.getLong("expiredDate"))
                            })
                        }
                    }

                    // analytics_storage comes only from the google entry's data-usage consent, so
                    // without google no such entry is emitted.
                    providersWithoutMain.find { it.getString("providerName") == "google" }?.also { item ->
                        val date = item.getLong("consentDate")
                        newJsonArray.put(JSONObject().apply {
                            put("id", "analytics_storage")
                            put("granted", item.getString("consentForDataUsage"))
                            put("consentDate", date)
                            put("expiredDate", date.addMonthsWithCalendar(14))
                        })
                    }
                    val result = newJsonArray.toString()
                    LoggerImpl.dR("[ConsentMode] Succeeded convertConsentFormat()")
                    LoggerImpl.dL("[ConsentMode] Succeeded convertConsentFormat()\nResult = ${result}")
                    result
                }
                else -> {
                    LoggerImpl.d("[ConsentMode] convertConsentFormat() : providersWithoutMain is empty")
                    JSONArray().toString()
                }
            }
        }.getOrElse { e ->
            LoggerImpl.w("[ConsentMode] Exception convertConsentFormat() : ${e.message}")
            JSONArray().toString()
        }
    }

    /**
     * Uses the default time zone; Calendar.add clamps to the month's last day, so Jan 31 plus one
     * month gives Feb 28 or 29.
     */
    fun Long.addMonthsWithCalendar(months: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = this
        calendar.add(Calendar.MONTH, months)
        return calendar.timeInMillis
    }
}
