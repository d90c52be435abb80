/*
 * Runs GoogleSignInHelper's sign-in and sign-out against ShadowCredentialManager, collecting each
 * callback as a list: three strings for success, one for an error. Results arrive through the main
 * looper, so the signIn helper idles it before taking the oldest result; each test starts with no
 * device account.
 */
package com.melvitix.googlesignin

import android.app.Activity
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowCredentialManager

@RunWith(RobolectricTestRunner::class)
class GoogleSignInHelperTest {
    private val results = mutableListOf<List<String>>()
    private val callback = object : GoogleSignInCallback {
        override fun onSuccess(idToken: String, id: String, message: String) {
            results.add(listOf(idToken, id, message))
        }

        override fun onError(error: String) {
            results.add(listOf(error))
        }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowCredentialManager.account = null
    }

    private fun signIn(): List<String> {
        GoogleSignInHelper.signIn(callback)
        shadowOf(Looper.getMainLooper()).idle()
        return results.removeAt(0)
    }

    @Test
    fun signInGivesTheAccountsIdTokenAndSignOutReports() {
        ShadowCredentialManager.account = "player@example.com"
        GoogleSignInHelper.initialize(activity, "client-1.apps")
        val (idToken, id, message) = signIn()
        // The ID token's middle segment is URL-safe Base64 JSON, so its aud and email show which
        // client id and account the request carried.
        val payload = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))
        assertEquals("client-1.apps", payload.getString("aud"))
        assertEquals("player@example.com", payload.getString("email"))
        assertEquals(listOf("player@example.com", ""), listOf(id, message))

        // Sign-out reports through onSuccess with empty token and id and the message signed_out.
        GoogleSignInHelper.signOut(callback)
        assertEquals(listOf("", "", "signed_out"), results.single())
    }

    @Test
    fun missingActivityOrClientIdOrAccountIsAnError() {
        // Nulling the private static activity field while a client id is set leaves no_activity as
        // the only check that can fail.
        GoogleSignInHelper::class.java.getDeclaredField("activity").apply { isAccessible = true }.set(null, null)
        GoogleSignInHelper.setServerClientId("client-1.apps")
        assertEquals(listOf("no_activity"), signIn())

        GoogleSignInHelper.initialize(activity, "")
        assertEquals(listOf("missing_client_id"), signIn())

        GoogleSignInHelper.setServerClientId("client-1.apps")
        // With activity and client id valid but no account, the credential error's message reaches
        // onError unchanged.
        assertEquals(listOf("No Google account on this device"), signIn())
    }
}
