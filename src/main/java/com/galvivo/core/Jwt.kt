package com.galvivo.core

import android.util.Base64
import org.json.JSONObject

/**
 * Reads a JWT's payload (base64url JSON); a token it can't read throws.
 */
internal class Jwt(token: String) {
    private val payload = JSONObject(
        String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    )

    /**
     * True when "exp" (seconds) is not later than now plus margin seconds.
     */
    fun isExpire(margin: Int): Boolean =
        payload.getLong("exp") <= System.currentTimeMillis() / 1000 + margin
}
