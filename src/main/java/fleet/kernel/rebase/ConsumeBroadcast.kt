package fleet.kernel.rebase

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import fleet.kernel.RemoteKernel

/**
 * What the rebase loop takes from the kernel: its db, as bound to the thread (by asOf).
 */
internal fun config(): Q = DbContext.threadBound.impl

/**
 * The broadcast transaction confirms the oldest speculative one when it is that transaction; else
 * it is foreign, and over unconfirmed speculation it waits for the speculation to be replayed onto
 * it. Either way its novelty joins the committed novelty, the base clock ticks with its origin and
 * config becomes the base.
 */
internal fun consumeBroadcast(state: RebaseLoopState, broadcast: RemoteKernel.Broadcast, config: Q): RebaseLoopState {
  val tx = broadcast.transaction
  val entries = state.rebaseLog.speculation.entries
  val ours = entries.firstOrNull()?.transaction == tx
  val onto = state.rebaseLog.rebasing.onto
  return state.copy(
    rebaseLog = RebaseLog(Speculation(if (ours) entries.drop(1) else entries),
                          Rebasing(config, if (ours || entries.isEmpty()) onto else onto + tx)),
    baseClock = state.baseClock.tick(tx.origin) ?: state.baseClock,
    committedEffectsAndNovelty = state.committedEffectsAndNovelty + EffectsAndNovelty(emptyList(), broadcast.sharedNovelty))
}
