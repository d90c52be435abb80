package com.galvivo.core

import com.galvivo.core.configuration.HiveZoneType

/**
 * SDK settings that a game sets before it uses the SDK.
 */
object Configuration {
    var zone: HiveZoneType = HiveZoneType.REAL
}
