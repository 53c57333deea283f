package fleet.kernel

import kotlinx.coroutines.CoroutineScope

/**
 * Holds one value so the body later runs with it and the caller's scope.
 */
internal class CollectLatestBody<T>(private val body: suspend (CoroutineScope, T) -> Unit, private val value: T) {
  suspend fun CoroutineScope.invoke() = body(this, value)
}
