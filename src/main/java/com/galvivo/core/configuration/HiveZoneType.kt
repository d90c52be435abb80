package com.galvivo.core.configuration

/**
 * The server zone the SDK talks to.
 */
enum class HiveZoneType {
    SANDBOX,
    REAL
}
