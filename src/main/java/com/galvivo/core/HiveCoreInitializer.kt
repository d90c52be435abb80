/*
 * The SDK's start: a game calls initialize once with its Context. It keeps the application
 * context that the core reads as initContext and creates the parts that listen from the start.
 */
package com.galvivo.core

import android.content.Context
import com.galvivo.userengagement.UserEngagementLifecycle

object HiveCoreInitializer {
    lateinit var initContext: Context

    private var userEngagementLifecycle: UserEngagementLifecycle? = null

    fun isInitContextInitialized(): Boolean = this::initContext.isInitialized

    fun initialize(context: Context) {
        initContext = context.applicationContext
        if (userEngagementLifecycle == null) {
            userEngagementLifecycle = UserEngagementLifecycle()
        }
    }
}
