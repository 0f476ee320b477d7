// Stand-in for the Expo modules runtime (expo.modules.kotlin): see Promise.kt.
package expo.modules.kotlin.exception

/** A throw of this rejects the function's promise with [code]. */
open class CodedException(val code: String, message: String) : Exception(message)

object Exceptions {
    class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost")
}
