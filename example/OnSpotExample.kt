// The start: does the host's part for both modules, as the Expo runtime, the app's JavaScript and
// WeChat would, under Robolectric. Run it with
//   mvn -q test -Dtest=OnSpotExample -Dpcm=<file> -Dwechat=<answer> -Dout=<file>
package com.talnolix.drama

import android.net.Uri
import android.os.Looper
import com.talnolix.drama.audio.OnSpotPcmRecorderModule
import com.talnolix.drama.wechat.OnSpotWechatModule
import com.talnolix.drama.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostPromise
import stubs.Microphone
import stubs.WeChatApp

@RunWith(RobolectricTestRunner::class)
class OnSpotExample {
    /**
     * Each call gets a new HostPromise. The stub runs the body at once, so whatever the body
     * settles synchronously is already there on return; a later settle, as for authorize, fills it
     * in afterwards.
     */
    private fun call(definition: ModuleDefinitionData, function: String) = HostPromise().also { definition.call(function, it) }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the React context before building the definition, the order the host keeps. The
        // modules read the context when a function runs.
        val recorder = OnSpotPcmRecorderModule().apply { appContext.reactContext = app }.definition()
        val wechat = OnSpotWechatModule().apply { appContext.reactContext = app }.definition()
        // WeChat is installed before any WeChat call; otherwise authorize would reject with
        // ERR_WECHAT_NOT_INSTALLED.
        WeChatApp.install(app)

        // 1. Recording, with the microphone fed from -Dpcm until it is used up.
        val microphone = Microphone(File(System.getProperty("pcm")).readBytes()).apply { plugIn() }
        println("start: ${call(recorder, "start")}")
        // Blocks until the reading thread has taken every byte of the -Dpcm file, so stop writes
        // all of it.
        microphone.awaitUsedUp()
        val stopped = call(recorder, "stop")
        println("stop: $stopped")
        (stopped.value as? Map<*, *>)?.let { result ->
            File(Uri.parse(result["recordingUri"] as String).path!!).copyTo(File(System.getProperty("out")), overwrite = true)
        }

        // 2. and 3. WeChat, which answers as -Dwechat says.
        println("isInstalled: ${call(wechat, "isInstalled")}")
        val login = call(wechat, "authorize")
        // The request's state goes into the answer, because the module ignores an answer whose
        // state differs.
        val state = WeChatApp.takeRequest(app)?.state
        when (val answer = System.getProperty("wechat")) {
            "none" -> {
                // No answer: the foreground hook plus 800 ms of main-looper time makes the module
                // reject the login with ERR_WECHAT_CANCELLED.
                wechat.onActivityEntersForeground()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
            }
            else -> {
                val resp = SendAuth.Resp().apply {
                    this.state = state
                    // cancel and deny become SDK error codes. Any other value is the authorization
                    // code, which the module resolves trimmed.
                    when (answer) {
                        "cancel" -> errCode = BaseResp.ErrCode.ERR_USER_CANCEL
                        "deny" -> errCode = BaseResp.ErrCode.ERR_AUTH_DENIED
                        else -> code = answer
                    }
                }
                // Creating WXEntryActivity with WeChat's intent hands the answer to the module,
                // which settles login before this returns.
                Robolectric.buildActivity(WXEntryActivity::class.java, WeChatApp.answer(app, resp)).create()
            }
        }
        println("authorize: $login")

        // 4. Teardown.
        recorder.onDestroy()
        println("OnSpotPcmRecorder OnDestroy: done")
        wechat.onDestroy()
        println("OnSpotWechat OnDestroy: done")
    }
}
