// Stand-in for the Expo modules runtime (expo.modules.kotlin): see Promise.kt.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

/** What the host hands a module: the React context and the foreground activity, either may be null. */
class AppContext(var reactContext: Context? = null, var currentActivity: Activity? = null)

abstract class Module {
    /** Set by the host before it runs the module's definition. */
    var appContext = AppContext()

    abstract fun definition(): ModuleDefinitionData
}
