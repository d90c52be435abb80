package com.galvivo

/**
 * The outcome of an SDK call: errorCode 0 with Code.Success, or a negative errorCode with its Code.
 */
class ResultAPI(val errorCode: Int = 0, val code: Code = Code.Success) {
    enum class Code {
        Success,
        AnalyticsConsentModeCanceled
    }
}
