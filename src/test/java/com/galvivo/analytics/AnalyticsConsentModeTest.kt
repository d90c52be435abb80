/*
 * Drives Analytics.showConsentMode through the real dialog on a Robolectric activity and records
 * what the game's listener receives. show builds four forms, the second with two sub-forms, so the
 * prompt lists five checkboxes, and it returns the newest dialog. The helpers find a child of the
 * dialog's layout by its text. The tests cover a confirm (report, date stamps and storage), a
 * close with and without isRequire, and the Privacy Policy button.
 */
package com.galvivo.analytics

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import com.galvivo.Analytics
import com.galvivo.Analytics.ConsentMode.ConsentForm
import com.galvivo.Analytics.ConsentMode.ConsentStatus
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.ConsentModeProperty
import com.galvivo.core.HiveCoreInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AnalyticsConsentModeTest {
    private lateinit var activity: Activity
    /**
     * Each listener call is recorded, so single() can check that exactly one report came.
     */
    private val results = mutableListOf<Pair<ResultAPI, List<ConsentStatus>>>()
    private val listener = object : Analytics.ConsentModeListener {
        override fun onConsentModeDismissed(result: ResultAPI, consentStatus: MutableList<ConsentStatus>) {
            results.add(result to consentStatus)
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Property files live under initContext's files dir, so the core must be initialized
        // before a submit stores anything.
        HiveCoreInitializer.initialize(activity)
    }

    /**
     * Every form starts granted with a 12-month retention, so a cleared box shows up as the only
     * false.
     */
    private fun form(id: String, subForms: List<ConsentForm>? = null) = ConsentForm(ConsentStatus(id, true), 12, subForms)

    private fun show(isRequire: Boolean, privacyPolicy: String = "https://example.com/privacy"): Dialog {
        val consentMode = Analytics.ConsentMode(
            privacyPolicy = privacyPolicy,
            adUserData = form("ad_user_data"),
            adPersonalization = form("ad_personalization", listOf(form("google"), form("adjust"))),
            analyticsStorage = form("analytics_storage"),
        )
        Analytics.showConsentMode(activity, consentMode, isRequire, listener)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * setContentView puts the built layout as the only child of android.R.id.content.
     */
    private fun Dialog.views() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * Each child is cast to Button; CheckBox is a Button subclass, so checkboxes can be found by
     * their id text too.
     */
    private fun Dialog.view(text: String) =
        views().let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) as Button }.first { it.text == text } }

    @Test
    fun submitReportsAndStoresTheChoices() {
        val dialog = show(isRequire = false)
        (dialog.view("adjust") as CheckBox).isChecked = false
        // Confirm copies the boxes into the model before it reports, so the cleared adjust box
        // reaches both the report and storage.
        dialog.view("Confirm").performClick()

        // single() fails on zero reports as well as on more than one.
        val (result, statuses) = results.single()
        assertEquals(0, result.errorCode)
        val ids = listOf("ad_user_data", "ad_personalization", "google", "adjust", "analytics_storage")
        assertEquals(ids, statuses.map { it.id })
        assertEquals(listOf(true, true, true, false, true), statuses.map { it.granted })
        // Each submitted status must carry a consent date and a later expiry.
        assertTrue(statuses.all { it.consentDate > 0 && it.expiredDate > it.consentDate })
        assertTrue(!dialog.isShowing)
        // A fresh load checks that the write reached storage, not just the report.
        val stored = ConsentModeProperty.loadConsentStatus()!!.associateBy { it.id }
        assertEquals(false, stored.getValue("adjust").granted)
        assertTrue(stored.keys.containsAll(ids))
    }

    @Test
    fun closeCancelsOrShowsRequiredPromptAgain() {
        show(isRequire = false).cancel()
        // Dialog.cancel delivers its cancel listener through the main looper, so the looper is
        // idled before results are read.
        shadowOf(Looper.getMainLooper()).idle()
        val (result, statuses) = results.single()
        assertEquals(-6, result.errorCode)
        assertEquals(ResultAPI.Code.AnalyticsConsentModeCanceled, result.code)
        // A canceled prompt reports -6 with an empty status list.
        assertTrue(statuses.isEmpty())

        results.clear()
        val required = show(isRequire = true)
        required.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // With isRequire, a cancel is not reported; a different dialog is showing in its place.
        assertTrue(results.isEmpty())
        assertNotSame(required, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun privacyPolicyOpensTheUrlUnlessBlank() {
        show(isRequire = false).view("Privacy Policy").performClick()
        // Robolectric records started intents instead of launching them, and nextStartedActivity
        // takes the oldest.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/privacy", started.dataString)

        show(isRequire = false, privacyPolicy = " ").view("Privacy Policy").performClick()
        // A blank privacy policy starts nothing, so no intent is recorded.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
