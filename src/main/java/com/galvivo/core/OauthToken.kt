/*
 * Base class for an OAuth token. Setting accessToken publishes this instance as the shared
 * currentOauthToken, or clears that to null when the token is set to null. Subclasses supply
 * refresh.
 */
package com.galvivo.core

import java.io.Serializable

/**
 * 토큰발급응답 모델
 */
abstract class OauthToken : Serializable {
    companion object {
        var currentOauthToken : OauthToken? = null
    }

    var accessToken : String? = null
        set(value) {
            field = value
            currentOauthToken = if (value == null) null else this
        }
    var refreshToken : String? = null

    /**
     *  토큰의 리프레시를 지원하는 클라이언트는 해당 함수를 오버라이드하여 리프레시를 수행한다.
     */
    abstract fun refresh(): Boolean

    /**
     * 준비된 토큰이 만료인지 여부를 JWT 디코드로 확인하는 편의성 함수를 제공한다.
     */
    fun isExpire(margin: Int = 0) : Boolean {
        return kotlin.runCatching {
                    // A missing access token counts as expired, and any decoding failure also
                    // returns true.
                    accessToken?.let {
                        Jwt(it).isExpire(margin)
                    } ?: true
                }.getOrElse { e ->
                            Logger.w("JWT decoded Exception: $e")
                    true
                }
    }
}
