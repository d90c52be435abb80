package com.galvivo.module.interfaces.agerange

import android.content.Context
import java.util.Date

/**
 * The age-range module backed by Google Play age signals.
 */
interface GoogleAgeSignals {
    /**
     * Returns 0 with the result on success, or an error code with no result.
     */
    suspend fun checkAgeSignals(context: Context): Pair<Int, AgeSignalsResult?>

    fun getVersionInfo(): MutableMap<String, String>

    data class AgeSignalsResult(
        val userStatus: Int?,
        val ageLower: Int?,
        val ageUpper: Int?,
        val installId: String?,
        val mostRecentApprovalDate: Date?,
    )
}
