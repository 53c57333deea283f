/*
 * Links the output of a source node to one input of a sink node in the compiled network.
 */
package fleet.kernel.rete

data class Connection(val source: Node, val input: Input, val sink: Node)
