/*
 * Checks that FilterNotNullCollector passes on to its downstream collector only the TrackedValue
 * elements that wrap a non-null value, in their original order: from 1, null and 2, only 1 and 2
 * arrive.
 */
package fleet.kernel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class FilterNotNullCollectorTest {
  @Test
  fun `only tracked values that wrap a value reach downstream`() = runBlocking {
    val passed = mutableListOf<TrackedValue<Int?>?>()
    flowOf(TrackedValue(1), TrackedValue(null), TrackedValue(2)).collect(FilterNotNullCollector(FlowCollector { passed.add(it) }))
    assertEquals(listOf<TrackedValue<Int?>?>(TrackedValue(1), TrackedValue(2)), passed)
  }
}
