/*
 * Checks HiveModuleAgeSignals under Robolectric. In the sandbox zone, a test case set as a system
 * property selects the result, and the module's version is reported under its module name. check
 * sets the zone and the property, then starts checkAgeSignals on an unconfined coroutine, so the
 * call runs on the test thread until its first suspension. It then idles the main looper before it
 * reads the finished Deferred. Configuration.zone is shared by all tests, so resetZone puts it
 * back to REAL after each one.
 */
package com.galvivo.agerange

import android.os.Looper
import android.os.SystemProperties
import com.galvivo.agerange.google.agesignals.HiveModuleAgeSignals
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.agerange.GoogleAgeSignals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HiveModuleAgeSignalsTest {
    @After
    fun resetZone() {
        Configuration.zone = HiveZoneType.REAL
    }

    /**
     * getCompleted is an experimental coroutines API, hence the opt-in.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun check(zone: HiveZoneType, testCase: String): Pair<Int, GoogleAgeSignals.AgeSignalsResult?> {
        Configuration.zone = zone
        SystemProperties.set("debug.hive.agerange.testcase", testCase)
        // Dispatchers.Unconfined runs the body at once on this thread, so no other dispatcher
        // thread has to be pumped.
        val result = CoroutineScope(Dispatchers.Unconfined).async {
            HiveModuleAgeSignals().checkAgeSignals(RuntimeEnvironment.getApplication())
        }
        // Each idle runs what is queued on the main looper now, and repeating it lets tasks queued
        // by those tasks run too. If the call still hasn't finished, getCompleted throws
        // IllegalStateException.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        return result.getCompleted()
    }

    @Test
    fun testCaseGivesItsResultAndVersionIsReported() {
        val expected = GoogleAgeSignals.AgeSignalsResult(
            1, 13, 15, "550e8400-e29b-41d4-a716-446655441111", Date(1767218400008L)
        )
        // Data class equality compares every field, so code 0 and the whole result must match.
        assertEquals(0 to expected, check(HiveZoneType.SANDBOX, "4"))
        assertEquals(
            mutableMapOf(ModuleCheckName.hive_Agerange_Google_Agesignals to "26.2.0"),
            HiveModuleAgeSignals().getVersionInfo()
        )
    }

    @Test
    fun errorCaseGivesItsCodeWithoutResult() {
        // An error case must give its code and a null result.
        assertEquals(-8 to null, check(HiveZoneType.SANDBOX, "9"))
    }

    @Test
    fun outOfRangeOrNonNumberOrRealZoneUseRealManager() {
        // The real manager needs the Play Store, which is missing here: -2.
        assertEquals(-2 to null, check(HiveZoneType.SANDBOX, "12"))
        assertEquals(-2 to null, check(HiveZoneType.SANDBOX, "abc"))
        assertEquals(-2 to null, check(HiveZoneType.REAL, "4"))
    }
}
