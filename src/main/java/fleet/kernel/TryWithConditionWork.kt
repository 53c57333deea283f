/*
 * Runs the body with the given scope as its receiver.
 */
package fleet.kernel

import kotlinx.coroutines.CoroutineScope

internal suspend fun tryWithConditionWork(scope: CoroutineScope, body: suspend CoroutineScope.() -> Any?): Any? = body(scope)
