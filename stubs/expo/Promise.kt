// Stand-in for the Expo modules runtime (expo.modules.kotlin), the host that loads these modules:
// it can't be built or run here. Only what the modules and the example's host part call.
package expo.modules.kotlin

/** What JavaScript receives from an async function: the resolved value, or a code and message. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
