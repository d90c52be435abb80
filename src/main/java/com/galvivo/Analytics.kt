/*
 * The game's entry to analytics consent: showConsentMode shows the consent prompt for a
 * ConsentMode, stores the submitted statuses and reports them to the game's listener.
 */
package com.galvivo

import android.app.Activity
import com.galvivo.analytics.consentmode.ConsentModeProperty
import com.galvivo.analytics.consentmode.ConsentModeProperty.addMonthsWithCalendar
import com.galvivo.analytics.consentmode.serviceflow.ConsentModeServiceFlow
import org.json.JSONObject

object Analytics {
    /**
     * The consent choices to offer; a null form is not shown. retentionPeriod is in months.
     */
    class ConsentMode(
        val privacyPolicy: String = "",
        val adUserData: ConsentForm? = null,
        val adPersonalization: ConsentForm? = null,
        val analyticsStorage: ConsentForm? = null,
    ) {
        class ConsentForm(
            val consentStatus: ConsentStatus,
            val retentionPeriod: Int,
            val subForms: List<ConsentForm>? = null,
        )

        class ConsentStatus(
            val id: String,
            var granted: Boolean,
            var consentDate: Long = 0L,
            var expiredDate: Long = 0L,
        ) {
            /**
             * Stamps the consent now, expiring retentionPeriod months later.
             */
            fun consent(retentionPeriod: Int) {
                consentDate = System.currentTimeMillis()
                expiredDate = consentDate.addMonthsWithCalendar(retentionPeriod)
            }

            fun toJson(): JSONObject = JSONObject().apply {
                put("id", id)
                put("granted", if (granted) "granted" else "denied")
                put("consentDate", consentDate)
                put("expiredDate", expiredDate)
            }

            companion object {
                fun fromJson(json: JSONObject?): ConsentStatus = with(requireNotNull(json)) {
                    ConsentStatus(
                        id = getString("id"),
                        granted = getString("granted") == "granted",
                        consentDate = getLong("consentDate"),
                        expiredDate = getLong("expiredDate"),
                    )
                }
            }
        }
    }

    interface ConsentModeListener {
        fun onConsentModeDismissed(result: ResultAPI, consentStatus: MutableList<ConsentMode.ConsentStatus>)
    }

    /**
     * Shows the consent prompt; a required one can't be closed without a choice.
     */
    fun showConsentMode(activity: Activity, consentMode: ConsentMode, isRequire: Boolean, listener: ConsentModeListener) {
        ConsentModeServiceFlow(activity, consentMode).show(isRequire, object : ConsentModeListener {
            override fun onConsentModeDismissed(result: ResultAPI, consentStatus: MutableList<ConsentMode.ConsentStatus>) {
                if (result.errorCode == 0) {
                    // A copy, as writeConsentStatus appends the stored statuses to the list it gets.
                    ConsentModeProperty.writeConsentStatus(consentStatus.toMutableList())
                }
                listener.onConsentModeDismissed(result, consentStatus)
            }
        })
    }
}
