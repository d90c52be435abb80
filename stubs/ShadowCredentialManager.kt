/*
 * Stand-in for Google's account service on the device, which these machines lack: a Robolectric
 * shadow of android.credentials.CredentialManager, compiled with the tests only and registered in
 * robolectric.properties. For a Google ID token request it answers, through the caller's executor,
 * with an unsigned JWT for the requested server client id (aud) and the account that a run sets
 * (email, sub); with no account set it answers with the framework's no-credential error.
 */
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    companion object {
        /** The Google account signed in on the device, or null for none. */
        @JvmStatic
        var account: String? = null
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            if (email == null || option == null) {
                callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device")
                )
            } else {
                val clientId = GetGoogleIdOption.createFrom(option.credentialRetrievalData).serverClientId
                val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(clientId, email)).build().data
                callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }

    private fun idToken(clientId: String, email: String): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", clientId)
            .put("sub", email)
            .put("email", email)
            .put("iat", now)
            .put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf(JSONObject().put("alg", "none").put("typ", "JWT"), payload)
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toString().toByteArray()) }
    }
}
