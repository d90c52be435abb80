/*
 * Obtains a Google ID token through Android Credential Manager and reports it to a callback. The
 * activity and server client ID live in shared singleton fields, which initialize or the setters
 * must fill before signIn; otherwise signIn fails at once with an error code. Sign-in runs in a
 * main-dispatcher coroutine, so the callback fires after signIn returns.
 */
package com.melvitix.googlesignin

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

object GoogleSignInHelper {
    private const val TAG = "GoogleSignInHelper"
    private var activity: Activity? = null
    private var serverClientId: String? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Initialize the helper with activity and server client ID
     */
    @JvmStatic
    fun initialize(activity: Activity, clientId: String) {
        this.activity = activity
        this.serverClientId = clientId
    }

    /**
     * Set activity reference
     */
    @JvmStatic
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Set server client ID
     */
    @JvmStatic
    fun setServerClientId(clientId: String) {
        this.serverClientId = clientId
    }

    /**
     * Sign out
     */
    @JvmStatic
    fun signOut(callback: GoogleSignInCallback) {
        if (activity == null) {
            callback.onError("no_activity")
            return
        }

        // No credential state is cleared; the call only reports success with an empty token and id
        // and "signed_out", provided an activity is set.
        callback.onSuccess("", "", "signed_out")
    }

    /**
     * Initiate sign-in flow
     */
    @JvmStatic
    fun signIn(callback: GoogleSignInCallback) {
        // Copied to a local so the null check smart-casts and the coroutine keeps this activity
        // even if setActivity replaces it.
        val activity = this.activity
        if (activity == null) {
            callback.onError("no_activity")
            return
        }

        val clientId = serverClientId
        // Null and empty IDs are both rejected before any request is built.
        if (clientId.isNullOrEmpty()) {
            callback.onError("missing_client_id")
            return
        }

        val credentialManager = CredentialManager.create(activity)

        // Offers every Google account on the device, not only ones already authorized for this
        // app.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setFilterByAuthorizedAccounts(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        scope.launch {
            try {
                val result = credentialManager.getCredential(
                    context = activity,
                    request = request
                )

                val credential = result.credential
                // Only a custom credential of the Google ID token type is accepted.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    val idToken = googleIdTokenCredential.idToken

                    callback.onSuccess(idToken, googleIdTokenCredential.id, "")
                } else {
                    callback.onError("invalid_credential_type")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Google Sign-In error", e)
                // Any exception, including user cancellation, reports its message, or
                // unknown_error when the message is null.
                callback.onError(e.message ?: "unknown_error")
            }
        }
    }
}
