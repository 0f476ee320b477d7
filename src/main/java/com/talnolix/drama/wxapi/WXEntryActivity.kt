/*
 * Passes each incoming WeChat intent to OnSpotWechatCoordinator with itself as the event handler,
 * then closes at once; any response arrives in onResp and is forwarded on.
 */
package com.talnolix.drama.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.talnolix.drama.wechat.OnSpotWechatCoordinator
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * Receives WeChat callbacks and forwards them to the coordinator.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    OnSpotWechatCoordinator.handleIntent(this, intent, this)
    finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls see this one.
    setIntent(intent)
    OnSpotWechatCoordinator.handleIntent(this, intent, this)
    finish()
  }

  /**
   * Requests from WeChat are ignored.
   */
  override fun onReq(req: BaseReq?) = Unit

  override fun onResp(resp: BaseResp?) {
    OnSpotWechatCoordinator.onResp(resp)
    finish()
  }
}
