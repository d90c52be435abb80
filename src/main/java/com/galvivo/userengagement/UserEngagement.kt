/*
 * Keeps the URIs that reach the game (deep links, push actions) as events, and hands them, oldest
 * first, to engagementListener once the game is ready for them.
 */
package com.galvivo.userengagement

import com.galvivo.logger.LoggerImpl
import java.net.URI

object UserEngagement {
    fun interface EngagementListener {
        fun onEngagement(uri: String)
    }

    private val events = ArrayDeque<String>()

    var engagementListener: EngagementListener? = null

    var isEngagementReady: Boolean = false
        set(value) {
            field = value
            if (value) handleEvents()
        }

    /**
     * Returns false for a blank or unparsable URI; otherwise keeps it as an event and returns true.
     */
    fun processUri(uri: String): Boolean {
        if (uri.isBlank() || runCatching { URI(uri) }.isFailure) {
            LoggerImpl.w("[UserEngagement] processUri: invalid uri '$uri'")
            return false
        }
        events.addLast(uri)
        handleEvents()
        return true
    }

    fun handleEvents() {
        val listener = engagementListener ?: return
        if (!isEngagementReady) return
        while (events.isNotEmpty()) {
            listener.onEngagement(events.removeFirst())
        }
    }
}
