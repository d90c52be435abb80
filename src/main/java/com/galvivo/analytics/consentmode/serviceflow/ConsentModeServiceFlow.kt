/*
 * Drives one consent prompt: it builds a ConsentModeUi from a model generated from the
 * ConsentMode, shows it, and turns the UI callbacks into a single ConsentModeListener result. On
 * submit, the UI model is written back into the ConsentMode, and each present form's status is
 * stamped through consent with its retention period. The collected statuses are then reported with
 * a default ResultAPI. Closing either re-shows a required prompt or reports cancellation with an
 * empty list. The privacy-policy callback opens the configured URL.
 */
package com.galvivo.analytics.consentmode.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.ui.ConsentModeUi
import com.galvivo.analytics.consentmode.ui.model.ConsentModeUiModel
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.analytics.consentmode.ui.model.genConsentModeUiModel
import com.galvivo.analytics.consentmode.ui.model.updateFromUiModel
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl

internal class ConsentModeServiceFlow(
    private val activity: Activity,
    private val consentMode: Analytics.ConsentMode,
) {

    /**
     * Built once with the flow, and show reuses this same instance every time, including re-shows
     * for required consent.
     */
    private val consentModeUi: ConsentModeUi = ConsentModeUi(
        activity = activity,
        consentModeUiModel = consentMode.genConsentModeUiModel()
    )

    fun getConsentModeUi(): ConsentModeUi = consentModeUi

    fun show(isRequire: Boolean = false, listener: Analytics.ConsentModeListener) {
        LoggerImpl.d("[ConsentModeServiceFlow] show()")
        consentModeUi.show(isRequire = isRequire, listener = object : OnConsentModeUiListener {
            override fun onSubmit(consentModeUiModel: ConsentModeUiModel) {
                consentMode.updateFromUiModel(consentModeUiModel)

                // The reported order is ad user data, ad personalization, its sub-forms, then
                // analytics storage; null forms are skipped.
                val selectedStatus : MutableList<Analytics.ConsentMode.ConsentStatus> = mutableListOf()

                consentMode.adUserData?.let { adUserData ->
                    adUserData.consentStatus.let { status ->
                        status.consent(adUserData.retentionPeriod)
                        selectedStatus.add(status)
                    }
                }

                consentMode.adPersonalization?.let { personalization ->
                    personalization.consentStatus.let { status ->
                        status.consent(personalization.retentionPeriod)
                        selectedStatus.add(status)

                        personalization.subForms?.forEach { subForm ->
                            subForm.consentStatus.let { subStatus ->
                                subStatus.consent(subForm.retentionPeriod)
                                selectedStatus.add(subStatus)
                            }
                        }
                    }
                }

                consentMode.analyticsStorage?.let { analyticsStorage ->
                    analyticsStorage.consentStatus.let { status ->
                        status.consent(analyticsStorage.retentionPeriod)
                        selectedStatus.add(status)
                    }
                }

                // The UI is finished before the listener is told the result.
                consentModeUi.finish()
                listener.onConsentModeDismissed(ResultAPI(), selectedStatus)
            }

            override fun onPrivacyPolicy() {
                openUrl(activity, consentMode.privacyPolicy)
            }

            override fun onClose() {
                // A required consent UI is shown again on the main thread instead of being dismissed
                if (isRequire) {
                    // Posting defers the re-show until this close callback returns, and passing
                    // the same listener lets a later submit still reach the caller.
                    Handler(Looper.getMainLooper()).post {
                        show(true, listener)
                    }
                } else {
                    consentModeUi.finish()
                    // A cancel carries code -6 with AnalyticsConsentModeCanceled and no statuses,
                    // unlike the default result sent on submit.
                    listener.onConsentModeDismissed(
                        ResultAPI(-6, ResultAPI.Code.AnalyticsConsentModeCanceled),
                        mutableListOf()
                    )
                }
            }
        })
    }

    private fun openUrl(parentActivity: Activity, url: String) {
        LoggerImpl.d("[ConsentModeServiceFlow] openUrl: $url")
        // A blank privacy policy URL is ignored and nothing is opened.
        if (url.isBlank()) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply{
            data = Uri.parse(url) // 웹페이지 주소
        }
        activity.startActivityCatching(intent)
    }
}
