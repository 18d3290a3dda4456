/*
 * Adapts a one-argument function into a LiveData Observer that calls it with each value.
 */
package app.relay

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class CallbackWrapper(
    private val function: Function1<Any?, Unit>,
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Two wrappers are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    /**
     * Hashes the wrapped function to match equals, so wrappers of the same function collide in
     * hashed lookups.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
