/*
 * The consent prompt: a dialog built in code with one checkbox an item of the model, a Privacy
 * Policy button, a Confirm button and a Close button. Close, Back or a touch outside report
 * onClose; Confirm writes the boxes into the model and reports onSubmit. Each show opens a new
 * dialog, and finish dismisses it.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.galvivo.analytics.consentmode.ui.model.ConsentModeUiModel
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener

class ConsentModeUi(
    private val activity: Activity,
    private val consentModeUiModel: ConsentModeUiModel,
) {
    private var dialog: Dialog? = null

    fun show(isRequire: Boolean, listener: OnConsentModeUiListener) {
        val checkBoxes = consentModeUiModel.items.map { item ->
            CheckBox(activity).apply {
                text = item.id
                isChecked = item.granted
            }
        }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        checkBoxes.forEach { layout.addView(it) }
        val newDialog = Dialog(activity)
        layout.addView(button("Privacy Policy") { listener.onPrivacyPolicy() })
        layout.addView(button("Confirm") {
            consentModeUiModel.items.zip(checkBoxes).forEach { (item, box) -> item.granted = box.isChecked }
            listener.onSubmit(consentModeUiModel)
        })
        layout.addView(button("Close") { newDialog.cancel() })
        newDialog.setContentView(layout)
        newDialog.setOnCancelListener { listener.onClose() }
        dialog = newDialog
        newDialog.show()
    }

    fun finish() {
        dialog?.dismiss()
        dialog = null
    }

    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        text = label
        setOnClickListener { onClick() }
    }
}
