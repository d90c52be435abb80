package com.galvivo.module

/**
 * The names under which modules report their versions.
 */
object ModuleCheckName {
    const val hive_Agerange_Google_Agesignals = "hive_Agerange_Google_Agesignals"
}
