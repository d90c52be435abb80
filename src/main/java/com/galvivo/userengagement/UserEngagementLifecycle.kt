/*
 * Routes deep-link and push-action strings that reach an activity into UserEngagement.processUri,
 * and switches engagement readiness on sign-in and sign-out. Creating the object registers it with
 * both HiveLifecycle and HiveActivity, so callbacks start arriving at once. onNewIntent and
 * onResume check their sources in a fixed order: the intent's data URI, then its "action" extra,
 * then, on resume only, the cached push data. A source is consumed only when processUri reports it
 * handled, so an unhandled value is offered again on the next resume. Directlink URIs are first
 * unwrapped to the scheme inside their JSON payload.
 */
package com.galvivo.userengagement

import android.app.Activity
import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.data.CachedPushActiveAppData
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

internal class UserEngagementLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    init {
        HiveLifecycle.registerHiveLifecycleListeners(this)
        HiveActivity.registerHiveActivityLifecycleListeners(this)
    }

    /**
     * Forwards a URI from the Hive lifecycle straight to processUri; the boolean result is ignored
     * here.
     */
    override fun onProcessUri(uri: String) {
        UserEngagement.processUri(uri)
    }

    override fun onNewIntent(
        activity: Activity,
        intent: Intent?
    ) {
        // The data URI takes priority: when it is present, an "action" extra on the same intent is
        // not examined in this call.
        if (intent != null && intent.dataString != null) {
            intent.run {
                LoggerImpl.dL("[UserEngagement] onNewIntent::intent.getDataString : $dataString")
                LoggerImpl.dR("[UserEngagement] onNewIntent::intent.getDataString")
                dataString?.let { data ->
                    if (isValidDirectlinkScheme(data)) {
                        LoggerImpl.dL("[UserEngagement] onNewIntent, Directlink scheme data = ${getDirectlinkPayloadScheme(data)}")
                        // A directlink URI is not processed as is; the scheme string taken from
                        // its payload is, and an empty string is passed when extraction fails.
                        if (UserEngagement.processUri(getDirectlinkPayloadScheme(data))) {
                            // Clearing the data means a later read of this intent finds nothing to
                            // process again.
                            this.data = null
                        }
                    } else {
                        LoggerImpl.dL("UserEngagementLifecycle onNewIntent, processUri data = $data")
                        if (UserEngagement.processUri(data)) {
                            this.data = null
                        }
                    }
                }
            }
        } else if (intent != null && intent.getStringExtra("action") != null) {
            intent.run {
                LoggerImpl.dL("UserEngagementLifecycle onNewIntent, intent action = ${getStringExtra("action")}")
                LoggerImpl.dL("[UserEngagement] onNewIntent::intent.getStringExtra(\"action\") : ${getStringExtra("action")}")
                LoggerImpl.dR("[UserEngagement] onNewIntent::intent.getStringExtra(\"action\")")
                getStringExtra("action")?.let { action ->
                    if (UserEngagement.processUri(action)) {
                        // Both the extra and the cached push action are dropped, so neither is
                        // replayed on a later resume.
                        removeExtra("action")
                        CachedPushActiveAppData.clear()
                    }
                }
            }
        } else {
            LoggerImpl.d("[UserEngagement] onNewIntent::intent has no value")
        }
    }

    override fun onResume(activity: Activity) {
        val intent = activity.intent
        // Same order as onNewIntent, with a third source: the cached push action, consulted only
        // when the intent carries neither data nor an action extra.
        if (intent != null && intent.dataString != null) {
            intent.run {
                LoggerImpl.dL("[UserEngagement] onResume::intent.getDataString : $dataString")
                LoggerImpl.dR("[UserEngagement] onResume::intent.getDataString")
                dataString?.let { data ->
                    if (isValidDirectlinkScheme(data)) {
                        LoggerImpl.dL("UserEngagementLifecycle onResume, Directlink scheme data = ${getDirectlinkPayloadScheme(data)}")
                        if (UserEngagement.processUri(getDirectlinkPayloadScheme(data))) {
                            this.data = null
                        }
                    } else {
                        LoggerImpl.dL("UserEngagementLifecycle onResume, processUri data = $data")
                        if (UserEngagement.processUri(data)) {
                            this.data = null
                        }
                    }
                }
            }
        } else if (intent != null && intent.getStringExtra("action") != null) {
            intent.run {
                LoggerImpl.dL("UserEngagementLifecycle onResume, intent action = ${getStringExtra("action")}")
                LoggerImpl.dL("[UserEngagement] onResume::intent.getStringExtra(\"action\") :${getStringExtra("action")}")
                LoggerImpl.dR("[UserEngagement] onResume::intent.getStringExtra(\"action\") :")
                getStringExtra("action")?.let { action ->
                    if (UserEngagement.processUri(action)) {
                        removeExtra("action")
                        CachedPushActiveAppData.clear()
                    }
                }
            }
        } else if (CachedPushActiveAppData.getString("action") != null) {
            val action = CachedPushActiveAppData.getString("action") ?: ""
            LoggerImpl.dL("[UserEngagement] onResume::CachedPushActiveAppData.getData(\"action\") :$action")
            LoggerImpl.dR("[UserEngagement] onResume::CachedPushActiveAppData.getData(\"action\") :")
            // The cache is cleared only on success, so an unhandled action is retried on every
            // resume.
            if (UserEngagement.processUri(action)) {
                CachedPushActiveAppData.clear()
            }
        } else {
            LoggerImpl.d("[UserEngagement] onResume::intent has no value")
        }
    }

    /**
     * Pending events are handled on every sign-in; only in standalone mode is a
     * SignInEngagementListener installed and readiness set.
     */
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        UserEngagement.handleEvents()
        if (HiveLifecycle.isStandAlone) {
            UserEngagement.engagementListener = SignInEngagementListener()
            UserEngagement.isEngagementReady = true
        }
    }

    override fun onSignOut() {
        UserEngagement.isEngagementReady = false
    }

    /**
     * Only the first "payload=" query parameter is used: it is URL-decoded as UTF-8, parsed as
     * JSON, and its "scheme" value returned. A missing query or parameter, invalid JSON or an
     * absent key all yield an empty string.
     */
    private fun getDirectlinkPayloadScheme(uriString: String): String {
        return try {
            URI(uriString).rawQuery?.split("&")?.find { it.startsWith("payload=") }
                ?.let { payloadParam ->
                    val payload = URLDecoder.decode(
                        payloadParam.removePrefix("payload="),
                        "UTF-8"
                    )
                    val payloadObject = JSONObject(payload)
                    payloadObject.getString("scheme")
                } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun isValidDirectlinkScheme(uriApp: String): Boolean {
        return try {
            val uri = URI(uriApp)
            // Matches schemes ending in ".directlink"; a URI with no scheme, or one that fails to
            // parse, counts as not directlink.
            uri.scheme?.endsWith(".directlink") == true
        } catch (e: Exception) {
            false
        }
    }
}
