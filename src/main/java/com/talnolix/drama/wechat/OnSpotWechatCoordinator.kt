/*
 * Runs WeChat OAuth login through the WeChat open SDK and tracks at most one pending JavaScript
 * Promise, matched to its request by a random state token. `ensureApi` lazily creates and
 * registers an IWXAPI from the app ID in the manifest, and reuses it until that ID changes.
 * `authorize` stores the promise and sends the request, and SDK intents passed to `handleIntent`
 * produce the `onResp` call that settles it. Pending fields are changed only under `lock` and are
 * cleared only through `takePendingLocked`, while promises are settled outside the lock. A return
 * to the foreground schedules a delayed cancellation that any settlement in the meantime removes.
 */
package com.talnolix.drama.wechat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import java.util.UUID

object OnSpotWechatCoordinator {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var wxApi: IWXAPI? = null
    private var registeredAppId: String? = null
    private var pendingPromise: Promise? = null
    private var pendingState: String? = null
    private var foregroundCancelRunnable: Runnable? = null

    /**
     * A missing or blank WECHAT_APP_ID meta-data value becomes null, which callers treat as "not
     * configured"; Android 13 and later need the flags overload.
     */
    private fun readConfiguredAppId(context: Context): String? {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
        }

        val appId = info.metaData?.getString("WECHAT_APP_ID")?.trim().orEmpty()
        return appId.ifEmpty { null }
    }

    /**
     * The cached API is reused only while the configured app ID is unchanged; a different ID
     * creates and registers a new instance.
     */
    private fun ensureApi(context: Context): IWXAPI? = synchronized(lock) {
        val appId = readConfiguredAppId(context) ?: return null
        if (wxApi != null && registeredAppId == appId) {
            return wxApi
        }

        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api.registerApp(appId)
        wxApi = api
        registeredAppId = appId
        return api
    }

    fun isInstalled(context: Context): Boolean {
        // An app without a configured app ID reports WeChat as not installed.
        val api = ensureApi(context) ?: return false
        return api.isWXAppInstalled
    }

    fun authorize(context: Context, promise: Promise) {
        val api = ensureApi(context)
        if (api == null) {
            promise.reject(
                "ERR_WECHAT_UNAVAILABLE",
                "WeChat AppID is not configured in AndroidManifest",
                null,
            )
            return
        }

        if (!api.isWXAppInstalled) {
            promise.reject(
                "ERR_WECHAT_NOT_INSTALLED",
                "WeChat is not installed",
                null,
            )
            return
        }

        // The state travels with the request, and onResp accepts only a response carrying the same
        // value.
        val state = UUID.randomUUID().toString()
        // The old promise is swapped out under the lock but rejected after it is released.
        val superseded = synchronized(lock) {
            val stale = takePendingLocked().first
            pendingPromise = promise
            pendingState = state
            stale
        }
        superseded?.reject(
            "ERR_WECHAT_CANCELLED",
            "Superseded by a newer WeChat login request",
            null,
        )

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        // If launching fails, the promise is rejected only if it is still pending for this state,
        // so a newer request that replaced it is left alone.
        if (!api.sendReq(req)) {
            val takenPromise = synchronized(lock) {
                if (pendingState == state) takePendingLocked().first else null
            }
            takenPromise?.reject(
                "ERR_WECHAT_FAILED",
                "Failed to launch WeChat for authorization",
                null,
            )
        }
    }

    /** 用户未回调即回到前台（如直接返回应用）时取消挂起的授权 Promise */
    fun onHostForeground() {
        synchronized(lock) {
            if (pendingPromise == null) return
            // The state is captured so the delayed task cancels only this request, not a newer one
            // started before it runs.
            val state = pendingState ?: return
            // Repeated returns to the foreground replace the earlier timer instead of adding
            // another.
            cancelForegroundTimeoutLocked()
            val runnable = Runnable {
                val taken = synchronized(lock) {
                    if (pendingPromise != null && pendingState == state) {
                        takePendingLocked().first
                    } else {
                        null
                    }
                }
                taken?.reject("ERR_WECHAT_CANCELLED", "WeChat login was cancelled", null)
            }
            foregroundCancelRunnable = runnable
            // If a response is handled within 800 ms, takePendingLocked removes this runnable
            // before it fires.
            mainHandler.postDelayed(runnable, 800)
        }
    }

    private fun cancelForegroundTimeoutLocked() {
        foregroundCancelRunnable?.let { mainHandler.removeCallbacks(it) }
        foregroundCancelRunnable = null
    }

    private fun takePendingLocked(): Pair<Promise?, String?> {
        cancelForegroundTimeoutLocked()
        val promise = pendingPromise
        val state = pendingState
        pendingPromise = null
        pendingState = null
        return promise to state
    }

    fun handleIntent(context: Context, intent: Intent?, handler: IWXAPIEventHandler): Boolean {
        if (intent == null) return false
        // A null intent or an unconfigured app ID yields false.
        return ensureApi(context)?.handleIntent(intent, handler) ?: false
    }

    fun onResp(resp: BaseResp?) {
        // Responses other than login responses are ignored.
        if (resp !is SendAuth.Resp) return

        val promise = synchronized(lock) {
            val expectedState = pendingState
            // Late or duplicate responses that arrive after the promise has been settled are
            // dropped.
            if (pendingPromise == null) {
                return
            }
            // A response with a different state is dropped and the pending request stays in place;
            // an empty expected state accepts any response.
            if (!expectedState.isNullOrEmpty() && expectedState != resp.state) {
                return
            }
            takePendingLocked().first ?: return
        }

        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // A success result with a missing or blank code is still treated as a failure.
                val code = resp.code?.trim().orEmpty()
                if (code.isEmpty()) {
                    promise.reject("ERR_WECHAT_NO_CODE", "WeChat did not return an authorization code", null)
                    return
                }
                promise.resolve(mapOf("code" to code))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                promise.reject("ERR_WECHAT_CANCELLED", "User cancelled WeChat authorization", null)
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                promise.reject("ERR_WECHAT_DENIED", "User denied WeChat authorization", null)
            }
            else -> {
                // A blank error string falls back to a message that includes the numeric error
                // code.
                val message = resp.errStr?.takeIf { it.isNotBlank() }
                    ?: "WeChat authorization failed (${resp.errCode})"
                promise.reject("ERR_WECHAT_FAILED", message, null)
            }
        }
    }
}
