/*
 * Drives HiveActivity's resume and new-intent hooks and HiveLifecycle's standalone sign-in against
 * UserEngagement, recording each string its listener receives. Each call hands over at most one
 * pending value, taken from the intent's data, then its action extra, then the cached push action,
 * and clears what it delivers; values it declines stay put. Setup turns standalone mode off,
 * empties the push cache and marks engagement ready so delivery is immediate.
 */
package com.galvivo.userengagement

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.push.data.CachedPushActiveAppData
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class UserEngagementLifecycleTest {
    private val received = mutableListOf<String>()

    @Before
    fun setUp() {
        HiveCoreInitializer.initialize(RuntimeEnvironment.getApplication())
        HiveLifecycle.isStandAlone = false
        CachedPushActiveAppData.clear()
        // The listener only appends, so received shows delivery order.
        UserEngagement.engagementListener = UserEngagement.EngagementListener { received.add(it) }
        UserEngagement.isEngagementReady = true
        received.clear()
    }

    private fun activity(intent: Intent) = Robolectric.buildActivity(Activity::class.java, intent).get()

    @Test
    fun resumeDeliversTheIntentData() {
        val activity = activity(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://event?id=1")))
        HiveActivity.onResume(activity)
        assertEquals(listOf("myapp://event?id=1"), received)
        // Delivered data is removed from the intent so a later resume does not repeat it.
        assertNull(activity.intent.data)
    }

    @Test
    fun sourcesAreTakenInOrder() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://data")).putExtra("action", "myapp://coupon")
        val activity = activity(intent)
        CachedPushActiveAppData.setData(mapOf("action" to "myapp://push"))
        HiveActivity.onResume(activity)
        // All three sources are pending, yet only the data URI goes out on this call.
        assertEquals(listOf("myapp://data"), received)

        HiveActivity.onNewIntent(activity, intent)
        assertEquals("myapp://coupon", received.last())
        assertFalse(intent.hasExtra("action"))
        // The cached push action is gone after onNewIntent without having been delivered, so it is
        // set again before the last resume.
        assertNull(CachedPushActiveAppData.getString("action"))

        CachedPushActiveAppData.setData(mapOf("action" to "myapp://push"))
        HiveActivity.onResume(activity)
        assertEquals(listOf("myapp://data", "myapp://coupon", "myapp://push"), received)
        assertNull(CachedPushActiveAppData.getString("action"))
    }

    @Test
    fun directlinkIsUnwrappedAndBadPayloadIsKept() {
        val payload = URLEncoder.encode("{\"scheme\":\"myapp://dl\"}", "UTF-8")
        // For game.directlink URIs the payload parameter is parsed as JSON and only its scheme
        // field is delivered.
        HiveActivity.onResume(activity(Intent(Intent.ACTION_VIEW, Uri.parse("game.directlink://open?payload=$payload"))))
        assertEquals(listOf("myapp://dl"), received)

        // URLEncoder turns the literal + into %2B, so the delivered scheme must keep + and &
        // exactly as written.
        val withQuery = URLEncoder.encode("{\"scheme\":\"myapp://dl?a=1&b=x+y\"}", "UTF-8")
        HiveActivity.onResume(activity(Intent(Intent.ACTION_VIEW, Uri.parse("game.directlink://open?payload=$withQuery"))))
        assertEquals("myapp://dl?a=1&b=x+y", received.last())
        received.clear()

        val bad = activity(Intent(Intent.ACTION_VIEW, Uri.parse("game.directlink://open?payload=notjson")))
        HiveActivity.onResume(bad)
        // A payload that is not JSON leaves the intent data untouched and delivers nothing.
        assertEquals("game.directlink://open?payload=notjson", bad.intent.dataString)
        assertEquals(0, received.size)
    }

    @Test
    fun unhandledValuesStayForTheNextResume() {
        // A blank action extra and an empty cached push action are both left in place and never
        // delivered.
        val activity = activity(Intent().putExtra("action", " "))
        HiveActivity.onResume(activity)
        assertEquals(" ", activity.intent.getStringExtra("action"))

        CachedPushActiveAppData.setData(mapOf("action" to ""))
        HiveActivity.onResume(activity(Intent()))
        assertEquals("", CachedPushActiveAppData.getString("action"))
        assertTrue(received.isEmpty())
    }

    @Test
    fun standaloneSignInDeliversWaitingUriAndSignOutStopsReadiness() {
        HiveLifecycle.isStandAlone = true
        UserEngagement.isEngagementReady = false
        HiveLifecycle.processUri("myapp://waiting")
        assertTrue(received.isEmpty())

        // Signing in swaps in SignInEngagementListener in place of the recording listener, so the
        // waiting URI shows up in the Hive log rather than in received.
        HiveLifecycle.signIn(HiveLifecycle.HiveAccount(1L))
        assertTrue(UserEngagement.engagementListener is SignInEngagementListener)
        assertTrue(UserEngagement.isEngagementReady)
        assertTrue(ShadowLog.getLogsForTag("Hive").any { it.msg.contains("myapp://waiting") && "engagement" in it.msg })

        HiveLifecycle.signOut()
        assertFalse(UserEngagement.isEngagementReady)
    }
}
