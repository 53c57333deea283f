/*
 * Tests Compilation.compile, which turns Fact trees into rete nodes, records each edge in
 * connections and indexes attribute-value facts in indices. Every test runs inside a change on a
 * fresh Kernel after one ExtensionEntity is created, so ExtensionEntity's type is registered
 * before compiling starts.
 */
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.ExtensionEntity
import fleet.kernel.Kernel
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CompileTest {
  /**
   * Private and with no generated registrar, so no entity type exists for it.
   */
  private interface Unregistered : Entity {
    val n: Int
  }

  /**
   * The fact that extPointName equals "p". The tests compile it on its own, as a Terminal's input
   * and as a var of Derived facts.
   */
  private val av = Fact.AV(ExtensionEntity::class, ExtensionEntity<*, *>::extPointName, "p")

  private fun compiling(f: Compilation.() -> Unit) = runBlocking(Kernel()) {
    change {
      new(ExtensionEntity::class) { extPointName = "p"; key = "k"; values = lazyOf(emptyList()) }
      Compilation(this).f()
    }
  }

  @Test
  fun `a later var built on an earlier one is joined on it`() = compiling {
    val terminal = Fact.Terminal(av)
    // A Derived over av and Terminal(av). Because the terminal is built on av, the compiler joins
    // it with av on the pair (av, av), and the join feeds the flat-map.
    val flat = compile(Fact.Derived<Any>(arrayOf(av, terminal))) as FlatMapNode
    val avNode = compile(av) as AVNode
    val term = compile(terminal) as TerminalNode
    val join = connections.last().source as JoinNode
    assertEquals(listOf(av to av), join.pairs)
    assertEquals(
      listOf(
        Connection(avNode, term.input, term),
        Connection(avNode, join.leftInput, join),
        Connection(term, join.rightInput, join),
        Connection(join, flat.input, flat),
      ),
      connections,
    )
    // Compiling av again yields the same AV node, indexed once under its attribute and value pair.
    assertEquals<Map<*, *>>(mapOf((attribute(ExtensionEntity<*, *>::extPointName) to "p") to setOf(avNode)), indices.av)
  }

  @Test
  fun `a var already bound is skipped`() = compiling {
    // The second av is already bound, so no join is added and av feeds the flat-map directly.
    val flat = compile(Fact.Derived<Any>(arrayOf(av, av)))
    assertEquals(listOf(Connection(compile(av), (flat as FlatMapNode).input, flat)), connections)
  }

  @Test
  fun `a derived fact with no vars starts from a Unit constant`() = compiling {
    // With no vars, a Unit constant gives the flat-map its single input.
    val flat = compile(Fact.Derived<Any>(emptyArray())) as FlatMapNode
    val const = compile(Fact.Const(Unit))
    assertTrue(const is ConstNode)
    assertEquals(listOf(Connection(const, flat.input, flat)), connections)
  }

  @Test
  fun `an entity class with no entity type fails`() = compiling {
    val e = assertFailsWith<IllegalArgumentException> { compile(Fact.AV(Unregistered::class, Unregistered::n, 1)) }
    assertTrue(e.message!!.startsWith("entity type not found for class"))
  }
}
