/*
 * Exposes the age-signals check as a suspending module call: checkAgeSignals suspends, launches
 * work on the main dispatcher, and returns once the continuation handed to the two-argument
 * checkAgeSignals is resumed. getVersionInfo builds a fresh map reporting this module's version
 * under its check name.
 */
package com.galvivo.agerange.google.agesignals

import android.content.Context
import com.galvivo.core.Logger
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.agerange.GoogleAgeSignals
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class HiveModuleAgeSignals : GoogleAgeSignals {
    override suspend fun checkAgeSignals(context: Context): Pair<Int, GoogleAgeSignals.AgeSignalsResult?> {
        Logger.d("[checkAgeSignals] AgeSignals")
        return suspendCancellableCoroutine { continuation ->
            CoroutineScope(Dispatchers.Main).launch {
                checkAgeSignals(context, continuation)
            }
        }
    }

    private fun checkAgeSignals(
        context: Context,
        continuation: CancellableContinuation<Pair<Int, GoogleAgeSignals.AgeSignalsResult?>>
    ) {
        AgeSignals().check(context) { code, result ->
            continuation.resume(code to result?.let {
                GoogleAgeSignals.AgeSignalsResult(
                    it.userStatus(), it.ageLower(), it.ageUpper(), it.installId(), it.mostRecentApprovalDate()
                )
            })
        }
    }

    override fun getVersionInfo(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.hive_Agerange_Google_Agesignals, "26.2.0")
        }
    }
}
