/*
 * Exercises OauthToken through a subclass that never refreshes: assigning accessToken publishes
 * the instance as the shared currentOauthToken, expiry comes from the exp claim of an unsigned
 * JWT, and a null or unreadable token counts as expired.
 */
package com.galvivo.core

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OauthTokenTest {
    private class Token : OauthToken() {
        override fun refresh() = false
    }

    /**
     * Builds header.payload. with an empty signature, using URL-safe, unpadded, unwrapped Base64
     * as JWT segments require.
     */
    private fun jwt(exp: Long): String {
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        return listOf("{\"alg\":\"none\"}", "{\"exp\":$exp}").joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toByteArray(), flags)
        }
    }

    @Test
    fun accessTokenPublishesTokenAndExpiryUsesMargin() {
        val token = Token()
        token.accessToken = jwt(System.currentTimeMillis() / 1000 + 3600)
        assertSame(token, OauthToken.currentOauthToken)
        // Expiry is one hour away, so with no margin the token is live, while a 7200-second margin
        // reaches past it.
        assertFalse(token.isExpire())
        assertTrue(token.isExpire(7200))

        token.accessToken = null
        assertNull(OauthToken.currentOauthToken)
        assertTrue(token.isExpire())
    }

    @Test
    fun unreadableTokenIsExpired() {
        val token = Token()
        token.accessToken = "abc"
        assertTrue(token.isExpire())
    }
}
