package fleet.kernel.rete

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.attributeOf
import fleet.kernel.ChangeScope
import kotlin.reflect.KProperty1

/**
 * The state of compiling queries into a network within a change: one node per fact, the
 * connections between the nodes, and the index nodes by the datoms they watch.
 */
class Compilation(val changeScope: ChangeScope) {
  private val nodes = HashMap<Fact<*>, Node>()
  val connections = ArrayList<Connection>()
  val indices = Indices()

  class Indices {
    val a = HashMap<Attribute<*>, MutableSet<ANode>>()
    val av = HashMap<Pair<Attribute<*>, Any?>, MutableSet<AVNode>>()
    val ea = HashMap<Pair<Long, Attribute<*>>, MutableSet<EANode>>()
  }

  /**
   * The node of fact; body builds it on the first call only, and its connections are kept.
   */
  fun compile(fact: Fact<*>, body: () -> NodeWithConnections): Node =
    nodes[fact] ?: body().let { (node, cs) ->
      nodes[fact] = node
      connections.addAll(cs)
      node
    }

  /**
   * The db attribute of an entity property, from the thread-bound db.
   */
  fun <T> attribute(attr: KProperty1<*, T>): Attribute<T> =
    requireNotNull(DbContext.threadBound.attributeOf(attr)) { "no attribute for property $attr" }
}
