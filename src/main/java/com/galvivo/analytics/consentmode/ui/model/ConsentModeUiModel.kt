/*
 * What the consent prompt shows: one item a form and sub-form, in the order ad user data, ad
 * personalization, its sub-forms, analytics storage. The prompt edits the items, never the
 * ConsentMode itself; updateFromUiModel copies the choices back on submit.
 */
package com.galvivo.analytics.consentmode.ui.model

import com.galvivo.Analytics

class ConsentModeUiModel(val items: List<Item>) {
    class Item(val id: String, var granted: Boolean)
}

interface OnConsentModeUiListener {
    fun onSubmit(consentModeUiModel: ConsentModeUiModel)
    fun onPrivacyPolicy()
    fun onClose()
}

private fun Analytics.ConsentMode.statuses(): List<Analytics.ConsentMode.ConsentStatus> =
    listOfNotNull(adUserData, adPersonalization).flatMap { form ->
        listOf(form.consentStatus) + form.subForms.orEmpty().map { it.consentStatus }
    } + listOfNotNull(analyticsStorage?.consentStatus)

fun Analytics.ConsentMode.genConsentModeUiModel(): ConsentModeUiModel =
    ConsentModeUiModel(statuses().map { ConsentModeUiModel.Item(it.id, it.granted) })

fun Analytics.ConsentMode.updateFromUiModel(model: ConsentModeUiModel) {
    statuses().zip(model.items).forEach { (status, item) -> status.granted = item.granted }
}
