package com.galvivo.base

/**
 * The base modules reach the core's Crypto under this name.
 */
typealias Crypto = com.galvivo.core.Crypto
