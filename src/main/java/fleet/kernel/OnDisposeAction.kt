/*
 * Wraps a suspending action to run with the caller's scope.
 */
package fleet.kernel

import kotlinx.coroutines.CoroutineScope

internal class OnDisposeAction(private val action: suspend CoroutineScope.() -> Unit) {
  suspend fun CoroutineScope.invoke() = action()
}
