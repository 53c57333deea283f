package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.Q
import fleet.kernel.Transaction
import fleet.util.UID

/**
 * The speculation (this client's transactions that the remote kernel has not confirmed yet, oldest
 * first) and what it is to be replayed onto.
 */
internal data class RebaseLog(val speculation: Speculation, val rebasing: Rebasing) {
  /**
   * True while foreign transactions wait for the speculation to be replayed onto them.
   */
  val isRebasing: Boolean get() = rebasing.onto.isNotEmpty()
}

internal data class Speculation(val entries: List<SpeculativeTransaction>)

/**
 * A speculative transaction (null for a change not sent as one), the shared novelty it made and the
 * UIDs of the entities it made, by entity id.
 */
internal data class SpeculativeTransaction(val transaction: Transaction?, val sharedNovelty: List<Datom>, val idMapping: Map<Long, UID>)

/**
 * base: the kernel's db as of the last broadcast; onto: the foreign transactions committed over the
 * speculation since it was made.
 */
internal data class Rebasing(val base: Q, val onto: List<Transaction>)

internal fun speculativeIdMappings(log: RebaseLog): List<Map<Long, UID>> = log.speculation.entries.map { it.idMapping }

/**
 * Fails, with the log in the message, when cond does not hold.
 */
internal fun invariant(log: RebaseLog, cond: Boolean, msg: () -> String) = check(cond) { "${msg()}: $log" }
