package fleet.kernel.rete

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.EntityFactory

/**
 * A node of the compiled network; Connections feed a node's output into other nodes' inputs.
 */
sealed interface Node

/**
 * An input of a node, told apart by identity.
 */
class Input

/**
 * A node and the connections that feed it.
 */
data class NodeWithConnections(val node: Node, val connections: List<Connection>)

class TerminalNode(val symbol: Fact.Terminal<*>) : Node {
  val input = Input()
}

class DistinctNode(val symbol: Fact.Distinct<*>) : Node {
  val input = Input()
}

class FlatMapNode(val symbol: Fact.Derived<*>) : Node {
  val input = Input()
}

/**
 * Joins its left and right inputs where each pair's left fact matches its right fact; no pairs
 * join every left match with every right match.
 */
class JoinNode(val pairs: List<Pair<Fact<*>, Fact<*>>>) : Node {
  val leftInput = Input()
  val rightInput = Input()
}

class ConstNode(val symbol: Fact.Const<*>) : Node

/**
 * Index nodes: the entity factories build the matched entities; memory holds the matches, null
 * until the network first runs.
 */
class AVNode(
  val symbol: Fact.AV<*>,
  val entityFactory: EntityFactory,
  val attr: Attribute<*>,
  var memory: Any?,
) : Node

class ANode(
  val symbol: Fact.A<*, *>,
  val entityFactory: EntityFactory,
  val attr: Attribute<*>,
  val valueEntityFactory: EntityFactory?,
  var memory: Any?,
) : Node

class EANode(
  val symbol: Fact.EA<*>,
  val attr: Attribute<*>,
  val valueEntityFactory: EntityFactory?,
  var memory: Any?,
) : Node
