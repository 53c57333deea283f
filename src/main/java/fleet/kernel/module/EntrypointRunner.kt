/*
 * Calls each given method statically in order, each inside its own tracing span, and stops at the
 * first failure by rethrowing it wrapped with the method.
 */
package fleet.kernel.module

import fleet.kernel.ChangeScope
import fleet.tracing.span

import java.lang.reflect.Method

internal class EntrypointRunner(private val entrypointFunctions: List<Method>) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    for (fn in entrypointFunctions) {
      try {
        span("@Entrypoint ${fn.name}") {
          if (fn.parameterCount == 0) {
            fn.invoke(null)
          }
          else {
            fn.invoke(null, changeScope)
          }
        }
      }
      catch (t: Throwable) {
        throw RuntimeException("Failed to run entry point $fn", t)
      }
    }
  }
}
