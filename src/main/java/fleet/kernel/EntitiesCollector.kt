package fleet.kernel

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class EntitiesCollector<T>(private val known: Ref.ObjectRef<Set<T>>, private val flow: FlowCollector<T>) :
  FlowCollector<Set<T>> {
  override suspend fun emit(value: Set<T>) {
    // only entities absent from the previously seen set are passed on
    val created = value.minus(known.element)
    // The whole set replaces known, so an entity that disappears and returns is emitted again.
    known.element = value
    created.forEach { e -> flow.emit(e) }
  }
}
