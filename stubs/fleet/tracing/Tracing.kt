// Stand-in for fleet.tracing: runs a body under a name (spannedScope: a coroutine named after it).
package fleet.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

inline fun <T> span(name: String, body: () -> T): T = body()

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T =
  withContext(CoroutineName(name), body)
