/*
 * Checks the device facts Platform reports under Robolectric, feeding them through shadows of
 * StatFs, ActivityManager, secure settings and permissions. Country and language are cached in
 * Platform's static fields, so tests that change the default locale null those fields first.
 * os.arch and the default locale are captured per test instance and restored after each test.
 */
package com.galvivo.core

import android.Manifest
import android.app.ActivityManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val arch = System.getProperty("os.arch")
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        HiveCoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        System.setProperty("os.arch", arch!!)
        Locale.setDefault(locale)
    }

    /**
     * Nulls a static field on Platform by reflection so the next getter recomputes it; the name
     * must match a declared field exactly.
     */
    private fun clearCache(name: String) {
        Platform::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun reportsDeviceInformation() {
        Locale.setDefault(Locale.KOREA)
        clearCache("deviceCountry")
        clearCache("deviceLanguage")
        // The expected 12.29 fits both volumes summed in decimal gigabytes: 3,000,000 blocks at
        // Robolectric's default 4096-byte block size give 12,288,000,000 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 0, 0)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1_000_000, 0, 0)
        assertEquals(12.29f, Platform.deviceDiskSpace)
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // 3,456,789,012 bytes reads as 3.46 once divided by 10^9 and rounded to two places.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3_456_789_012 })
        assertEquals(3.46f, Platform.deviceMemorySize)
        assertTrue(Platform.deviceGlVersion.matches(Regex("\\d+\\.\\d+")))
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", Platform.getAndroidId())
        assertEquals("KR", Platform.getCountry())
        assertEquals("ko", Platform.getLanguage())
        assertEquals(Build.VERSION.RELEASE, Platform.getOsVersion())
        assertEquals(35, Platform.getOsAPILevel())
        assertEquals("A", Platform.getPlatform())
        assertEquals(Build.MODEL, Platform.getDeviceModel())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(Platform.isGrantedPermission(Manifest.permission.ACCESS_NETWORK_STATE))
        assertFalse(Platform.isGrantedPermission(Manifest.permission.CAMERA))
        // With ACCESS_NETWORK_STATE granted, Robolectric's default mobile network is reported as
        // cellular; the next test gets unknown without the grant.
        assertEquals("cellular", Platform.readNetworkType())
    }

    @Test
    fun networkTypeIsUnknownWithoutPermission() {
        assertEquals("unknown", Platform.readNetworkType())
    }

    @Test
    fun cpuTypeFollowsCheckOrder() {
        // Keeping armeabi-v7a apart from armeabi while x86_64 and arm64-v8a fold into x86 and
        // aarch64 pins the order in which patterns are tried.
        val cases = mapOf(
            "armeabi-v7a" to "armeabi-v7a", "armeabi" to "armeabi", "x86_64" to "x86", "mips" to "mips",
            "aarch64" to "aarch64", "arm64-v8a" to "aarch64", "armv7l" to "armv7", "sparc" to "unknown",
        )
        cases.forEach { (arch, expected) ->
            System.setProperty("os.arch", arch)
            // The first argument is the failure message, so a mismatch names the arch.
            assertEquals(arch, expected, Platform.getCpuType())
        }
    }

    @Test
    fun indonesianIsReportedAsId() {
        // in is the legacy ISO 639 code for Indonesian; the getter must report id either way.
        Locale.setDefault(Locale("in", "ID"))
        clearCache("deviceLanguage")
        assertEquals("id", Platform.getLanguage())
    }
}
