// Stand-in for the promise that the Expo modules runtime hands an async function (see
// stubs/expo/Promise.kt): it keeps what JavaScript would receive.
package stubs

import expo.modules.kotlin.Promise

class HostPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        settled = true
        this.code = code
        this.message = message
    }

    override fun toString() = when {
        !settled -> "pending"
        code == null -> "resolved $value"
        else -> "rejected $code: $message"
    }
}
