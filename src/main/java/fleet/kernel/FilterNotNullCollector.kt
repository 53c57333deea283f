/*
 * Forwards a value downstream only when its TrackedValue holds a non-null value.
 */
package fleet.kernel

import kotlinx.coroutines.flow.FlowCollector

class FilterNotNullCollector<T>(private val downstream: FlowCollector<T?>) : FlowCollector<T?> {
  override suspend fun emit(value: T?) {
    if ((value as TrackedValue<*>).value != null) downstream.emit(value)
  }
}
