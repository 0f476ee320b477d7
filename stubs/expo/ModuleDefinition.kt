// Stand-in for the Expo modules runtime (expo.modules.kotlin): see Promise.kt.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class ModuleDefinitionData(
    val name: String,
    private val asyncFunctions: Map<String, (Promise) -> Unit>,
    val onDestroy: () -> Unit,
    val onActivityEntersForeground: () -> Unit,
) {
    /** Runs [function] as a call from JavaScript would: a throw rejects [promise]. */
    fun call(function: String, promise: Promise) {
        val body = asyncFunctions[function] ?: throw IllegalArgumentException("$name has no function $function")
        // Runs the body at once on the caller's thread, whereas Expo runs async functions on its
        // own background queue.
        try {
            body(promise)
        } catch (throwable: Throwable) {
            promise.reject((throwable as? CodedException)?.code ?: "ERR_UNEXPECTED", throwable.message, throwable)
        }
    }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name = ""
    private val asyncFunctions = mutableMapOf<String, (Promise) -> Unit>()
    private var onDestroy: () -> Unit = {}
    private var onActivityEntersForeground: () -> Unit = {}

    fun Name(name: String) {
        this.name = name
    }

    /** The body's value resolves the promise. */
    @JvmName("AsyncFunctionResolvingValue")
    fun AsyncFunction(name: String, body: () -> Any?) {
        asyncFunctions[name] = { promise -> promise.resolve(body()) }
    }

    /** The body settles the promise itself. */
    @JvmName("AsyncFunctionTakingPromise")
    fun <R> AsyncFunction(name: String, body: (Promise) -> R) {
        asyncFunctions[name] = { promise -> body(promise) }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        onActivityEntersForeground = body
    }

    fun build() = ModuleDefinitionData(name, asyncFunctions, onDestroy, onActivityEntersForeground)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
