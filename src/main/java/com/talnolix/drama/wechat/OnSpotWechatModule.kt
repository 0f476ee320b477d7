/*
 * Exposes WeChat install checks and authorization to JavaScript as the OnSpotWechat Expo module,
 * delegating to OnSpotWechatCoordinator; authorize passes the caller's promise on for the
 * coordinator to settle.
 */
package com.talnolix.drama.wechat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OnSpotWechatModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("OnSpotWechat")

    AsyncFunction("isInstalled") {
      // Without a React context the check resolves false instead of failing.
      val context = appContext.reactContext ?: return@AsyncFunction false
      OnSpotWechatCoordinator.isInstalled(context)
    }

    AsyncFunction("authorize") { promise: Promise ->
      // Prefer the foreground activity, fall back to the React context
      val context = appContext.currentActivity ?: appContext.reactContext
      if (context == null) {
        promise.reject("ERR_WECHAT_UNAVAILABLE", "Android context is unavailable", null)
      } else {
        OnSpotWechatCoordinator.authorize(context, promise)
      }
    }

    // Notifies the coordinator whenever an activity returns to the foreground.
    OnActivityEntersForeground {
      OnSpotWechatCoordinator.onHostForeground()
    }
  }
}
