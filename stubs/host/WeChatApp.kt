// Stand-in for the WeChat app (a sign-in service): installed on the Robolectric device as WeChat, it
// takes the SDK's SendAuth request and answers through the app's WXEntryActivity.
package stubs

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.talnolix.drama.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Shadows.shadowOf

object WeChatApp {
    private const val PACKAGE = "com.tencent.mm"

    /** Installs WeChat with the signature that the SDK checks, read from the SDK at run time. */
    fun install(app: Application) {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
    }

    /** Takes the SendAuth request that the SDK started WeChat with. */
    fun takeRequest(app: Application): SendAuth.Req? = shadowOf(app).nextStartedActivity?.extras?.let { SendAuth.Req(it) }

    /** Sends [resp] to the app as WeChat does, and returns the intent that starts WXEntryActivity. */
    fun answer(app: Application, resp: SendAuth.Resp): Intent {
        val wechat = object : ContextWrapper(app) {
            override fun getPackageName() = PACKAGE
        }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            content = "weixin://sendresp"
            launchMode = 0
            bundle = Bundle().apply {
                resp.toBundle(this)
                putString("wx_token_key", "com.tencent.mm.openapi.token")
            }
        })
        // Robolectric records the start instead of running it, so the caller must launch
        // WXEntryActivity with this intent. The real WeChat's send starts it directly.
        return shadowOf(app).nextStartedActivity
    }
}
