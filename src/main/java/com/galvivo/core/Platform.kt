/*
 * Gathers device, OS, locale and network details for the core and returns them as plain strings
 * and numbers. Disk, memory and GL values are computed once through lazy delegates and kept for
 * the life of the process. Country and language are cached in private fields after the first
 * non-blank read. Members that need a Context use HiveCoreInitializer.initContext, so it must be
 * available before they run. Most failures are logged through Logger and turned into null, false
 * or "unknown" instead of being thrown.
 */
package com.galvivo.core

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Platform's common class
 * Represents hardware specifications.
 */
object Platform {
    /**
     * These are cached after the first read. A null or blank value makes the next getter call read
     * the default Locale again.
     */
    private var deviceLanguage: String? = null
    private var deviceCountry: String? = null

    /**
     * Returns the value of the gl_version system property.
     *
     * @return string gl_version
     */
    val deviceGlVersion: String by lazy {
        // runBlocking blocks the first reading thread until fetchDeviceGlVersion finishes. The
        // lazy delegate then returns the stored string on every later access.
        runBlocking { fetchDeviceGlVersion() }
    }

    /**
     * Reads the OpenGL ES version from the device configuration on the calling thread.
     */
    private suspend fun fetchDeviceGlVersion(): String =
        (HiveCoreInitializer.initContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo.glEsVersion

    /**
     * Returns the total disk space of this device.
     *
     * @return disk space, in gb format
     */
    val deviceDiskSpace: Float by lazy {
        // Adds the total size of the data partition to the total size of the system partition, not
        // the free space.
        val dataStat = StatFs(Environment.getDataDirectory().path)
        val dataDiskSpace: Long = dataStat.blockCountLong * dataStat.blockSizeLong
        val systemStat = StatFs(Environment.getRootDirectory().path)
        val systemDiskSpace: Long = systemStat.blockCountLong * systemStat.blockSizeLong

        val diskSpace: Long = dataDiskSpace + systemDiskSpace

        // Uses decimal gigabytes rounded to two places. For example, 12,345,678,901 bytes gives
        // 12.345678901, times 100 is 1234.57, which rounds to 1235, giving 12.35.
        val diskSpaceGB: Float = (((diskSpace.toDouble() / 1000000000) * 100).roundToInt() / 100.0).toFloat()

        diskSpaceGB
    }

    /**
     * Returns the total memory size of this device.
     *
     * @return memory size, in gb format
     */
    val deviceMemorySize: Float by lazy {
        // totalMem is filled in by getMemoryInfo and rounded to decimal gigabytes the same way as
        // the disk space.
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager =
            HiveCoreInitializer.initContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        val memorySize: Float = (((memoryInfo.totalMem.toDouble() / 1000000000) * 100).roundToInt() / 100.0).toFloat()
        memorySize
    }

    /**
     * Gets the unique identifier (android id) of this device.
     *
     * @return unique identifier (android id) of this device
     */
    fun getAndroidId(): String? {
        return try {
            // Any exception is logged as a warning and null is returned.
            Settings.Secure.getString(HiveCoreInitializer.initContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Logger.coreLog("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
            null
        }
    }

    /**
     * 전화번호 획득 - 현재 지원하지 않음
     *
     * @return String?
     */
    @Deprecated("4.15.3")
    fun getMdn(): String? {
        Logger.coreLog("[Platform] getMdn() default null")
        return null
    }

    /**
     * Mac address 획득 - 더이상 획득 불가능
     *
     * @return String?
     */
    @Deprecated("4.0.0")
    fun getMacAddress(): String? {
        Logger.coreLog("[Platform] getMacAddress() default null")
        return null
    }

    /**
     * Gets the 2-letter ISO 3166-1 alpha-2 country code for this device.
     *
     * @return country code, ex KR, JP, HK, TW, et cetera
     */
    fun getCountry(): String? {
        // The default Locale is read only while the cache is null or blank. A blank country is
        // stored but read again on the next call, and once a non-blank value is cached, later
        // changes to the default locale are not picked up.
        if (deviceCountry.isNullOrBlank()) {
            try {
                // Uppercasing with Locale.US keeps the result independent of the current locale's
                // case rules.
                val currentCountry = Locale.getDefault().country.uppercase(Locale.US)
                if (currentCountry.isBlank())
                    Logger.coreLog("[Platform] getCountry() Error : Country is Empty")
                deviceCountry = currentCountry
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
            }
        }

        return deviceCountry
    }

    /**
     * 2 letter ISO 639-1 language code in lowercase for this device
     * e.g. en as English, ko as Korean,
     * ja as Japanese, zh as Chinese is etc
     *
     * @return 2 letter language code
     */
    fun getLanguage(): String? {
        if (deviceLanguage.isNullOrBlank()) {
            try {
                val currentLanguage = Locale.getDefault().language.lowercase(Locale.US)
                if (currentLanguage.isBlank()) {
                    Logger.coreLog("[Platform] getLanguage() Error : Language is Empty")
                }
                deviceLanguage = currentLanguage
                // Java reports Indonesian with the old code "in", which is mapped here to the ISO
                // 639-1 code "id".
                if (deviceLanguage == "in") deviceLanguage = "id" // 안드로이드 in -> id
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
            }
        }

        return deviceLanguage
    }

    /**
     * Returns the version string for the current OS build.
     *
     * @return version string
     */
    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * Returns the API level of the current OS build.
     *
     * @return api level
     */
    fun getOsAPILevel(): Int {
        return Build.VERSION.SDK_INT
    }

    /**
     * Returns the cpu type of this device, derived from the os.arch system property.
     *
     * @return supported cpu type
     */
    fun getCpuType(): String {
        val deviceCpu =
            System.getProperty("os.arch") ?: return "unknown"
        // Order matters: "armeabi-v7" must be tested before "armeabi", and "86" matches both x86
        // and x86_64, which both map to "x86". For example, "armv7l" misses every earlier check
        // and reaches the armv7 branch.
        return when {
            deviceCpu.contains("armeabi-v7") -> {
                "armeabi-v7a"
            }
            deviceCpu.contains("armeabi") -> {
                "armeabi"
            }
            deviceCpu.contains("86") -> {
                "x86"
            }
            deviceCpu.contains("mips") -> {
                "mips"
            }
            deviceCpu.contains("aarch64") -> {
                "aarch64"
            }
            deviceCpu.contains("arm64-v8a") -> {
                "aarch64"
            }
            deviceCpu.contains("armv7") -> {
                "armv7"
            }
            else -> "unknown"
        }
    }

    /**
     * Returns the platform name. Always the A.
     *
     * @return platform name.
     */
    fun getPlatform(): String = "A"

    /**
     * This field is optional and indicates the end user device model.
     *
     * @return model name
     */
    fun getDeviceModel(): String? = Build.MODEL

    /**
     * Retrieves whether you have been granted a particular permission.
     *
     * @see checkCallingOrSelfPermission
     * @param permission The name of the permission being checked.
     * @return true if you have the permission.
     */
    fun isGrantedPermission(permission: String): Boolean {
        return try {
            // Any exception is logged and reported as not granted.
            val permissionCheckerDetail = PermissionChecker.checkCallingOrSelfPermission(
                HiveCoreInitializer.initContext,
                permission
            )
            // Only PERMISSION_GRANTED counts as true. Any denied result, including one from app
            // ops, gives false.
            permissionCheckerDetail == PermissionChecker.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.coreLog("[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
            false
        }
    }

    /**
     * Reads the network state and returns the status.
     * @param context application context, default is `HiveCoreInitializer.initContext`
     * @return "other", "wifi", "bluetooth", "cellular", "ethernet", "vpn", "usb", "notConnected", "unknown" (also on failure, e.g. `ACCESS_NETWORK_STATE permission denied.`)
     */
    fun readNetworkType(context: Context = HiveCoreInitializer.initContext): String = runCatching {
        // Throwing here sends the denied case through runCatching, so it is logged as a warning
        // and reported as "unknown".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PermissionChecker.PERMISSION_DENIED)
            throw Exception("ACCESS_NETWORK_STATE Permission denied.")

        val mgr = ContextCompat.getSystemService(context, ConnectivityManager::class.java) ?: throw Exception("getSystemService(ConnectivityManager) failed.")
        val activeNetwork = mgr.activeNetwork
        // No active network gives "notConnected", and missing capabilities give "unknown".
        val networkType: String = if (activeNetwork == null) {
            "notConnected"
        } else {
            mgr.getNetworkCapabilities(activeNetwork)
                ?.run {
                    // The first match wins. A network carrying several transports reports the
                    // earliest one in this order, so one with both VPN and Wi-Fi reports "vpn".
                    when {
                        hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "usb"
                        hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                        hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                        else -> "other"
                    }
                } ?: "unknown"
        }
        networkType
    }.onFailure {
        Logger.coreLog("[Platform] readNetworkType failed. $it", Logger.LogType.Warning)
    }.getOrElse {
        "unknown"
    }.also {
        // The final value is logged on every call, including the "unknown" fallback.
        Logger.coreLog("[Platform] readNetworkType: $it")
    }

}
