package com.galvivo.userengagement

import com.galvivo.logger.LoggerImpl

/**
 * The listener that standalone mode installs at sign-in: it logs each URI it gets.
 */
internal class SignInEngagementListener : UserEngagement.EngagementListener {
    override fun onEngagement(uri: String) {
        LoggerImpl.d("[UserEngagement] engagement: $uri")
    }
}
