/*
 * Applies each offered rebase-loop state to the kernel's shared partition, replacing the previous
 * speculative novelty with committed novelty plus the new speculative novelty. Committed effects
 * and novelty accumulate in a shared reference across emits and are cleared only when an offer is
 * applied, so what arrived with a rejected offer is carried into the next accepted one. An offer
 * is applied only when its timestamp equals the connection's shared partition timestamp. Failures
 * other than cancellation are logged and swallowed.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.DbContext

import fleet.kernel.ChangeSource
import fleet.kernel.Kernel
import fleet.kernel.MutableNoveltyKey

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class OfferCollector<T>(
  private val delayedEffectsAndNovelty: Ref.ObjectRef<EffectsAndNovelty>,
  private val kernel: Kernel) : FlowCollector<RebaseLoopState> {
  override suspend fun emit(value: RebaseLoopState) {
    // This accumulates before the timestamp check, so committed novelty from a rejected or failed
    // offer is kept for the next one.
    delayedEffectsAndNovelty.element += value.committedEffectsAndNovelty
    try {
      kernel.changeSuspend {
        invariant(value.rebaseLog, !value.rebaseLog.isRebasing) { "offer while rebasing" }
        with(RemoteKernelConnectionEntity.current) {
          val kernelTimestamp = sharedPartitionTimestamp
          if (kernelTimestamp == value.timestamp) {
            val incomingUserNovelty = effectiveNovelty(value.rebaseLog.speculation.entries.asSequence().flatMap { it.sharedNovelty })
            DbContext.threadBound.ensureMutable {
              val prevUserNovelty = speculationData.novelty
              // revert the previous speculation, then apply the committed and the new speculative novelty
              val cumulativeNovelty = effectiveNovelty(
                prevUserNovelty
                  .asReversed().asSequence()
                  .map { d -> d.copy(added = !d.added) }
                  .plus(delayedEffectsAndNovelty.element.novelty.asSequence())
                  .plus(incomingUserNovelty))
              swapSharedPartition(
                this,
                this@changeSuspend.meta[MutableNoveltyKey]!!,
                value.rebaseLog.rebasing.base,
                cumulativeNovelty
              )
              impl.mutableDb.queryCache = impl.mutableDb.queryCache.invalidate(cumulativeNovelty)
              runOfferContributors(this@changeSuspend, cumulativeNovelty)
              runEffects(this@changeSuspend, delayedEffectsAndNovelty.element.effects)
              speculationData = SpeculationData(
                incomingUserNovelty,
                speculativeIdMappings(value.rebaseLog))
              // Starting from the base clock, this ticks once per speculative entry that has a
              // transaction origin; entries without a transaction, or whose tick returns null,
              // leave the clock unchanged.
              val clock = value.rebaseLog.speculation.entries.fold(value.baseClock) { clock, tx -> clock.tick(tx.transaction?.origin ?: return@fold clock) ?: clock }
              clientClock = clientClock.copy(clock)
              delayedEffectsAndNovelty.element = EffectsAndNovelty.empty()
              this@changeSuspend.meta[ChangeSource] = OfferChangeSource
            }
          }
          else {
            RebaseLogger.logger.trace { "[$kernel] offer with timestamp ${value.timestamp} was rejected by kernel with timestamp $kernelTimestamp" }
          }
        }
      }
    }
    catch (e: CancellationException) {
      // This is rethrown so that cancellation of the collecting coroutine is not swallowed by the
      // catch-all below.
      throw e
    }
    catch (e: Throwable) {
      RebaseLogger.logger.error(e, "offer failed $value")
    }
  }
}
