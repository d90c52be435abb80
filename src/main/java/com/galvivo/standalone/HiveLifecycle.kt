/*
 * The account lifecycle in standalone mode, where the game signs in through its own code: the
 * game reports sign-in, sign-out and each URI it receives, and every registered listener hears it.
 */
package com.galvivo.standalone

object HiveLifecycle {
    var isStandAlone: Boolean = false

    private val listeners = mutableListOf<HiveLifecycleListener>()

    interface HiveLifecycleListener {
        fun onProcessUri(uri: String)
        fun onSignIn(hiveAccount: HiveAccount)
        fun onSignOut()
    }

    /**
     * The signed-in account.
     */
    class HiveAccount(val playerId: Long)

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        listeners.add(listener)
    }

    fun signIn(hiveAccount: HiveAccount) {
        listeners.forEach { it.onSignIn(hiveAccount) }
    }

    fun signOut() {
        listeners.forEach { it.onSignOut() }
    }

    fun processUri(uri: String) {
        listeners.forEach { it.onProcessUri(uri) }
    }
}
