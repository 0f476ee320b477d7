/*
 * Checks the WeChat login module end to end under Robolectric. WeChatApp installs a fake WeChat,
 * the SDK's SendAuth request is taken from the started activities, and answers reach the module
 * through WXEntryActivity built from WeChat's intent. authorize returns the pending promise
 * together with the request's state, because an answer only settles the login whose state it
 * carries. A login resolves a map with the trimmed code, rejects with an ERR_WECHAT_ code when
 * WeChat refuses or fails, or is cancelled 800 ms after the app returns to the foreground with no
 * answer. Only the newest login stays pending.
 */
package com.talnolix.drama.wechat

import android.app.Application
import android.os.Looper
import com.talnolix.drama.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostPromise
import stubs.WeChatApp

@RunWith(RobolectricTestRunner::class)
class OnSpotWechatModuleTest {
    private lateinit var app: Application
    private val module = OnSpotWechatModule()
    private lateinit var wechat: ModuleDefinitionData

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        module.appContext.reactContext = app
        wechat = module.definition()
    }

    private fun call(function: String) = HostPromise().also { wechat.call(function, it) }

    /** Starts a login that WeChat takes, and returns its promise and the state that WeChat saw. */
    private fun authorize(): Pair<HostPromise, String> {
        WeChatApp.install(app)
        val promise = call("authorize")
        // The SDK's request is the next activity that Robolectric recorded. Null here means
        // authorize never reached WeChat.
        val req = WeChatApp.takeRequest(app)!!
        assertEquals("snsapi_userinfo", req.scope)
        return promise to req.state
    }

    /** WeChat's answer to the login of [state], as the intent that starts WXEntryActivity. */
    private fun answerIntent(state: String, fill: SendAuth.Resp.() -> Unit) =
        WeChatApp.answer(app, SendAuth.Resp().apply { this.state = state; fill() })

    private fun answer(state: String, fill: SendAuth.Resp.() -> Unit) {
        Robolectric.buildActivity(WXEntryActivity::class.java, answerIntent(state, fill)).create()
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; this is how the 800 ms
     * foreground timeout fires.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun isInstalledWhenWeChatIsInstalled() {
        assertEquals(false, call("isInstalled").value)
        WeChatApp.install(app)
        assertEquals(true, call("isInstalled").value)
    }

    @Test
    fun authorizeResolvesTheCodeThatWeChatAnswers() {
        val (promise, state) = authorize()
        // Spaces around the code are trimmed before it is resolved.
        answer(state) { code = "  the-code " }

        assertEquals(mapOf("code" to "the-code"), promise.value)
    }

    @Test
    fun aLoginStillPendingOnReturnIsCancelledAfter800Ms() {
        val (promise, _) = authorize()
        // Returning to the foreground starts an 800 ms wait: at 799 ms the login is still pending,
        // and at 800 ms it is cancelled.
        wechat.onActivityEntersForeground()
        idle(799)
        assertFalse(promise.settled)
        idle(1)
        assertEquals("ERR_WECHAT_CANCELLED", promise.code)

        // An answer that arrives inside the wait wins. HostPromise would record a later reject's
        // code, so a null code shows the timer rejected nothing.
        val (answered, state) = authorize()
        wechat.onActivityEntersForeground()
        answer(state) { code = "first" }
        idle(800)
        assertEquals(mapOf("code" to "first"), answered.value)
        assertNull(answered.code)
    }

    @Test
    fun onNewIntentDeliversAnAnswer() {
        val (promise, state) = authorize()
        // An activity created without WeChat's intent delivers nothing, so the login stays
        // pending.
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).create()
        assertFalse(promise.settled)

        // A later intent sent to the running activity is handled as well, and the activity then
        // finishes.
        activity.newIntent(answerIntent(state) { code = "again" })
        assertEquals(mapOf("code" to "again"), promise.value)
        assertTrue(activity.get().isFinishing)
    }

    @Test
    fun withoutAReactContextOrAnAppIdWeChatIsUnavailable() {
        WeChatApp.install(app)
        // Without a context, isInstalled answers false instead of rejecting, while authorize
        // rejects with a message.
        module.appContext.reactContext = null
        assertEquals(false, call("isInstalled").value)
        assertEquals("Android context is unavailable", call("authorize").message)

        module.appContext.reactContext = app
        // Removes WECHAT_APP_ID from the app's manifest metadata in place, so the module finds no
        // AppID even though WeChat is installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("WECHAT_APP_ID")
        assertEquals(false, call("isInstalled").value)
        val noAppId = call("authorize")
        assertEquals("ERR_WECHAT_UNAVAILABLE", noAppId.code)
        assertEquals("WeChat AppID is not configured in AndroidManifest", noAppId.message)
    }

    @Test
    fun authorizeRejectsWithoutWeChat() {
        // WeChat is never installed in this test.
        assertEquals("ERR_WECHAT_NOT_INSTALLED", call("authorize").code)
    }

    @Test
    fun refusalsAndFailuresReject() {
        // Each refusal maps to its own rejection, and a blank code counts as no code. ERR_COMM
        // without errStr falls back to a message carrying the numeric code, -1.
        val cases = mapOf<String, SendAuth.Resp.() -> Unit>(
            "ERR_WECHAT_CANCELLED: User cancelled WeChat authorization" to { errCode = BaseResp.ErrCode.ERR_USER_CANCEL },
            "ERR_WECHAT_DENIED: User denied WeChat authorization" to { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED },
            "ERR_WECHAT_NO_CODE: WeChat did not return an authorization code" to { code = " " },
            "ERR_WECHAT_FAILED: network down" to { errCode = BaseResp.ErrCode.ERR_COMM; errStr = "network down" },
            "ERR_WECHAT_FAILED: WeChat authorization failed (-1)" to { errCode = BaseResp.ErrCode.ERR_COMM },
        )
        // Each case settles before the next authorize, so a newer login never supersedes an
        // earlier case.
        for ((outcome, fill) in cases) {
            val (promise, state) = authorize()
            answer(state, fill)
            assertEquals("rejected $outcome", promise.toString())
        }
    }

    @Test
    fun anAnswerWithAnotherStateIsIgnored() {
        val (promise, state) = authorize()
        // An answer with another state neither settles the login nor ends it, so the matching
        // answer afterwards still resolves.
        answer("another") { code = "stolen" }
        assertFalse(promise.settled)

        answer(state) { code = "mine" }
        assertEquals(mapOf("code" to "mine"), promise.value)
    }

    @Test
    fun aNewerLoginSupersedesTheOlder() {
        // A second authorize before the first is answered rejects the first as cancelled with a
        // superseded message, while the newer one stays pending.
        val (older, _) = authorize()
        val (newer, _) = authorize()

        assertEquals("rejected ERR_WECHAT_CANCELLED: Superseded by a newer WeChat login request", older.toString())
        assertFalse(newer.settled)
    }
}
