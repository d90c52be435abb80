package com.melvitix.googlesignin

/**
 * What GoogleSignInHelper reports: the ID token, the account id and a message, or an error.
 */
interface GoogleSignInCallback {
    fun onSuccess(idToken: String, id: String, message: String)
    fun onError(error: String)
}
