/*
 * Runs the body in a child coroutine and races it against a cancellation deferred, returning
 * whichever completes first.
 */
package fleet.kernel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

private suspend fun CoroutineScope.tryWithConditionBody(body: suspend CoroutineScope.() -> Any?, cancellation: CompletableDeferred<Void>): Any? {
  // UNDISPATCHED runs the body at once in the caller's thread until it first suspends.
  val work = async(start = CoroutineStart.UNDISPATCHED) { tryWithConditionWork(this, body) }
  // Whichever completes first wins: the work's result or the cancellation.
  return select<Any?> {
    // A finished body's value comes back wrapped as ConditionResult.Success.
    work.onAwait { conditionSuccess(it) }
    cancellation.onAwait { voidResult(it) }
  }
}
