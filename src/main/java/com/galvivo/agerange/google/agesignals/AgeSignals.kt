/*
 * Queries age signals from the Play age-signals library and reports them through a callback as an
 * integer code plus an optional result. check builds a request, gets a manager from manager, and
 * maps the asynchronous outcome to codes. manager returns the real manager unless testCase finds a
 * valid test number, which it reads through getProp from a system property outside the REAL zone.
 * In that case getFakeAgeSignalsManager returns a fake preloaded with one fixed result or
 * exception. No state is kept between calls, and a new manager is built for every check.
 */
package com.galvivo.agerange.google.agesignals

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveZoneType
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Locale

internal class AgeSignals {
    /**
     * Delivers code 0 with the result on success and the exception's own error code for an
     * AgeSignalsException. Any other asynchronous failure gives -101. If building the request or
     * manager, or registering the listeners, throws synchronously, the callback gets -102 with no
     * result.
     */
    fun check(context: Context, callback: (errorCode: Int, result: AgeSignalsResult?) -> Unit) {
        Logger.d("[AgeSignals] check")

        // runCatching covers only the synchronous setup; failures of the returned task arrive
        // through the failure listener instead.
        val result = kotlin.runCatching {
            val request = AgeSignalsRequest.builder().build()
            val manager: AgeSignalsManager = manager(context)
            manager.checkAgeSignals(request).addOnSuccessListener { callback(0, it) }.addOnFailureListener { e ->
                if (e is AgeSignalsException) {
                    callback(e.errorCode, null)
                } else {
                    callback(-101, null)
                }
            }
        }

        if (result.isFailure) {
            callback(-102, null)
        }
    }

    /**
     * For example, with the test property set to 4 in a non-REAL zone, testCase returns 4 and the
     * caller gets a fake manager. With the property unset or set to 12, the real manager is
     * created from the application context.
     */
    private fun manager(context: Context): AgeSignalsManager {
        val ageTestCase = testCase()
        val enableFake: Boolean = ageTestCase != null
        Logger.d("[AgeSignals] manager enableFake: $enableFake")

        return if (enableFake) {
            // The non-null assertion holds because enableFake is true only when ageTestCase is not
            // null.
            getFakeAgeSignalsManager(ageTestCase!!)
        } else {
            AgeSignalsManagerFactory.create(context.applicationContext)
        }
    }

    // Builds a fake manager that returns a fixed result or error for the given test case
    private fun getFakeAgeSignalsManager(testCase: Int): FakeAgeSignalsManager {
        // Cases 1 to 7 queue a result. Cases 8 to 11 queue an AgeSignalsException whose error code
        // check then passes straight to its callback.
        val fakeAgeSignalsManager = FakeAgeSignalsManager()
        when (testCase) {
            1 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(0)
                        .setAgeLower(18)
                        .setAgeUpper(null)
                        .setInstallId(null)
                        .setMostRecentApprovalDate(null)
                        .build()
                )
            }

            2 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(4)
                        .setAgeLower(null)
                        .setAgeUpper(null)
                        .setInstallId(null)
                        .setMostRecentApprovalDate(null)
                        .build()
                )
            }

            // Cases 3 to 6 share the same install id and approval date and differ only in status
            // and age band: 0 to 12, then 13 to 15, then 16 to 17, then status 3 with 0 to 12.
            3 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(1)
                        .setAgeLower(0)
                        .setAgeUpper(12)
                        .setInstallId("550e8400-e29b-41d4-a716-446655441111")
                        .setMostRecentApprovalDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse("2026-01-01T00:00:00.008+0200"))
                        .build()
                )
            }

            4 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(1)
                        .setAgeLower(13)
                        .setAgeUpper(15)
                        .setInstallId("550e8400-e29b-41d4-a716-446655441111")
                        .setMostRecentApprovalDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse("2026-01-01T00:00:00.008+0200"))
                        .build()
                )
            }

            5 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(1)
                        .setAgeLower(16)
                        .setAgeUpper(17)
                        .setInstallId("550e8400-e29b-41d4-a716-446655441111")
                        .setMostRecentApprovalDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse("2026-01-01T00:00:00.008+0200"))
                        .build()
                )
            }

            6 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(3)
                        .setAgeLower(0)
                        .setAgeUpper(12)
                        .setInstallId("550e8400-e29b-41d4-a716-446655441111")
                        .setMostRecentApprovalDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse("2026-01-01T00:00:00.008+0200"))
                        .build()
                )
            }

            // Every field is left null, so the caller gets a result object with nothing set.
            7 -> {
                fakeAgeSignalsManager.setNextAgeSignalsResult(
                    AgeSignalsResult
                        .builder()
                        .setUserStatus(null)
                        .setAgeLower(null)
                        .setAgeUpper(null)
                        .setInstallId(null)
                        .setMostRecentApprovalDate(null)
                        .build()
                )
            }

            // The code given here reaches the caller unchanged through e.errorCode; for example,
            // case 9 ends in callback(-8, null).
            8 -> {
                fakeAgeSignalsManager.setNextAgeSignalsException(
                    AgeSignalsException(-9)
                )
            }

            9 -> {
                fakeAgeSignalsManager.setNextAgeSignalsException(
                    AgeSignalsException(-8)
                )
            }

            10 -> {
                fakeAgeSignalsManager.setNextAgeSignalsException(
                    AgeSignalsException(-100)
                )
            }

            11 -> {
                fakeAgeSignalsManager.setNextAgeSignalsException(
                    AgeSignalsException(-1)
                )
            }

            else -> { // undefined
                fakeAgeSignalsManager.setNextAgeSignalsException(
                    AgeSignalsException(-5)
                )
            }
        }
        return fakeAgeSignalsManager
    }

    /**
     * Returns null, meaning the real manager is used, in the REAL zone or when the property is
     * missing, not numeric, or outside 1..11. An unset property reads as an empty string, whose
     * toInt throws and is swallowed by runCatching. For example, "abc" gives null and "3" gives 3.
     */
    private fun testCase(): Int? {
        if (Configuration.zone == HiveZoneType.REAL) {
            return null
        }

        return kotlin.runCatching {
            // The elvis return exits testCase itself, not just the lambda, when getProp yields
            // null.
            val code = getProp("testcase")?.toInt() ?: return null
            if (code !in 1..11) {
                return@runCatching null
            }
            code
        }.getOrNull()
    }

    /**
     * Reads debug.hive.agerange.<key> through reflection on android.os.SystemProperties.get(name,
     * default), passing an empty default. If the reflective lookup or call throws, it logs a
     * warning and returns null.
     */
    private fun getProp(key: String): String? {
        val name = "debug.hive.agerange.$key"
        return runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get: Method = systemProperties.getMethod("get", String::class.java, String::class.java)
            // get is static, so invoke ignores the receiver argument.
            val value = get.invoke(systemProperties, name, "")
            Logger.d("$name: $value")
            value?.toString()
        }.onFailure { Logger.w("$name: failed : $it") }.getOrNull()
    }
}
