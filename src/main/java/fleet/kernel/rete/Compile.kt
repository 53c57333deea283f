/*
 * Compiles a tree of Fact symbols into a network of nodes joined by Connection records. Terminal
 * and Distinct wrap the compiled node of their inner fact, and Const gets a node with no inputs.
 * The attribute patterns become leaf nodes that are registered in the Compilation's indices, with
 * their entity factories obtained through a shared change scope on the thread-bound database. A
 * derived fact is built left to right, joining each further variable onto the accumulated node
 * through the facts they already share. The helpers traverse, env and dependencies walk the symbol
 * graph.
 */
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.entityTypeForClass
import com.jetbrains.rhizomedb.impl.getOrCreateEntityFactory
import com.jetbrains.rhizomedb.impl.EntityFactory

fun Compilation.compile(symbol: Fact<*>): Node {
  return compile(symbol) {
    when (symbol) {
      is Fact.Terminal<*> -> compile(symbol.v).let { source ->
        val node = TerminalNode(symbol)
        NodeWithConnections(
          node,
          listOf(Connection(source, node.input, node))
        )
      }
      is Fact.Distinct<*> -> compile(symbol.v).let { source ->
        val node = DistinctNode(symbol)
        NodeWithConnections(
          node,
          listOf(Connection(source, node.input, node))
        )
      }
      is Fact.Const<*> -> NodeWithConnections(
        ConstNode(symbol),
        emptyList()
      )
      is Fact.AV<*> -> compileAV(symbol)
      is Fact.A<*, *> -> compileA(symbol)
      is Fact.EA<*> -> compileEA(symbol)
      is Fact.Derived<*> -> compileDerive(symbol)
    }
  }
}

fun Compilation.compileDerive(symbol: Fact.Derived<*>): NodeWithConnections {
  val rest = symbol.vars.iterator()
  // With no vars, the chain starts from a Const(Unit) node, so the FlatMapNode still gets exactly
  // one input.
  val f0: Fact<*> = if (rest.hasNext()) rest.next() else Fact.Const(Unit)

  // Holds every fact reachable from the accumulated chain, and grows as each join is added.
  val closure = HashSet(env(f0))
  var acc: Node = compile(f0)
  val connections = ArrayList<Connection>()

  for (f in rest) {
    val visited = HashSet<Fact<*>>()
    val inScope = HashSet<Fact<*>>()
    // collect the facts of f that are already bound by the accumulated closure
    traverse(f) { t ->
      when {
        // A fact already in closure is recorded as shared and its subtree is not walked, since acc
        // already carries it.
        t in closure -> inScope.add(t).let { emptyArray() }
        t in visited -> emptyArray()
        else -> visited.add(t).let { dependencies(t) }
      }
    }

    // If f itself is already in closure, inScope is just {f} and f is not joined again. Otherwise
    // f is compiled and joined on whatever shared facts were found, which may be none.
    if (inScope != setOf(f)) {
      val node = compile(f)
      // Each shared fact is paired with itself, so the join matches equal values on both sides.
      val variables = inScope.map { it to it }
      val joinNode = JoinNode(variables)
      connections.add(Connection(acc, joinNode.leftInput, joinNode))
      connections.add(Connection(node, joinNode.rightInput, joinNode))
      acc = joinNode
      // Facts newly reached under f become joinable for later vars.
      closure.addAll(visited)
    }
  }
  val deriveNode = FlatMapNode(symbol)
  connections.add(Connection(acc, deriveNode.input, deriveNode))
  return NodeWithConnections(
    deriveNode,
    connections
  )
}

fun Compilation.compileEA(symbol: Fact.EA<*>): NodeWithConnections {
  return with(DbContext.threadBound) {
    // A value factory is made only when valueEntityClass is non-null; the !! throws if the class
    // maps to no entity type.
    val entityFactory: EntityFactory? = symbol.valueEntityClass?.let { valueEntityClass ->
      val valueEntityType = entityTypeForClass(valueEntityClass)!!
      changeScope.shared {
        DbContext.threadBound.ensureMutable {
          getOrCreateEntityFactory(valueEntityType)!!
        }
      }
    }

    val attr = attribute(symbol.attr)
    val node = EANode(
      symbol,
      attr,
      entityFactory,
      null
    )
    // Several nodes can share one (eid, attribute) key, so each key holds a set.
    indices.ea.getOrPut(symbol.eid to attr) { HashSet() }.add(node)
    NodeWithConnections(
      node,
      emptyList()
    )
  }
}

fun Compilation.compileA(symbol: Fact.A<*, *>): NodeWithConnections {
  return with(DbContext.threadBound) {
    val entityType = requireNotNull(entityTypeForClass(symbol.entityClass)) {
      "entity type not found for class ${symbol.entityClass}"
    }
    val entityFactory = changeScope.shared {
      DbContext.threadBound.ensureMutable {
        getOrCreateEntityFactory(entityType)!!
      }
    }

    val valueEntityFactory: EntityFactory? = symbol.valueEntityClass?.let { valueEntityClass ->
      val valueEntityType = entityTypeForClass(valueEntityClass)!!
      changeScope.shared {
        DbContext.threadBound.ensureMutable {
          getOrCreateEntityFactory(valueEntityType)!!
        }
      }
    }

    val attr = attribute(symbol.attr)
    val node = ANode(
      symbol,
      entityFactory,
      attr,
      valueEntityFactory,
      null
    )
    // Keyed by attribute alone, so every ANode for that attribute is found together.
    indices.a.getOrPut(attr) { HashSet() }.add(node)
    NodeWithConnections(
      node,
      emptyList()
    )
  }
}

fun Compilation.compileAV(symbol: Fact.AV<*>): NodeWithConnections {
  return with(DbContext.threadBound) {
    val entityType = requireNotNull(entityTypeForClass(symbol.entityClass)) {
      "entity type not found for class ${symbol.entityClass}"
    }
    val entityFactory = changeScope.shared {
      DbContext.threadBound.ensureMutable {
        getOrCreateEntityFactory(entityType)!!
      }
    }
    val attr = attribute(symbol.attr)
    val node = AVNode(
      symbol,
      entityFactory,
      attr,
      null
    )
    // Keyed by the attribute and the constant value the pattern requires.
    indices.av.getOrPut(attr to symbol.value) { HashSet() }.add(node)
    NodeWithConnections(
      node,
      emptyList()
    )
  }
}

/**
 * Walks depth-first and keeps no visited set, so shared subfacts are walked again unless f returns
 * no children for them.
 */
fun traverse(symbol: Fact<*>, f: (Fact<*>) -> Array<Fact<*>>) {
  f(symbol).forEach {
    traverse(it, f)
  }
}

fun env(symbol: Fact<*>): Set<Fact<*>> {
  return buildSet {
    traverse(symbol) { s ->
      add(s)
      dependencies(s)
    }
  }
}

/**
 * Only Derived, Distinct and Terminal have child facts; the leaf patterns and constants have none.
 */
fun dependencies(symbol: Fact<*>): Array<Fact<*>> {
  return when (symbol) {
    is Fact.Derived<*> -> symbol.vars
    is Fact.Distinct<*> -> arrayOf(symbol.v)
    is Fact.Terminal<*> -> arrayOf(symbol.v)
    is Fact.A<*, *>, is Fact.AV<*>, is Fact.Const<*>, is Fact.EA<*> -> emptyArray()
  }
}
