/*
 * Launches a separate coroutine in scope for each emitted value, running f under withEntities and
 * durable.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class EntityLaunchCollector<In>(private val scope: CoroutineScope, private val f: suspend (In) -> Unit) :
  FlowCollector<In> {
  override suspend fun emit(value: In) {
    // Emit returns without waiting for f to finish.
    scope.launch { withEntities(value as Entity) { durable { f(value) } } }
  }
}
