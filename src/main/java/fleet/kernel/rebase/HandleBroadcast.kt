/*
 * Handles one receive result from a remote kernel's broadcast channel and returns whether to keep
 * receiving. On close it warns about unconfirmed instructions, then returns false for a normal
 * close or rethrows the close cause. On a broadcast it folds it into the shared state, and if no
 * rebase is in progress it sends that state as an offer.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.asOf

import fleet.kernel.Kernel
import fleet.kernel.RemoteKernel
import fleet.kernel.lastKnownDb

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.SendChannel

internal suspend fun handleBroadcast(broadcastOrClosed: ChannelResult<RemoteKernel.Broadcast>, stateRef: Ref.ObjectRef<RebaseLoopState>, kernel: Kernel, offersSender: SendChannel<RebaseLoopState>): Boolean =
  if (broadcastOrClosed.isClosed) {
    val cause = broadcastOrClosed.exceptionOrNull()
    val unconfirmed = unconfirmedInstructions(stateRef.element)
    if (unconfirmed.any()) {
      RebaseLogger.logger.warn { "[$kernel] broadcast channel has closed, unconfirmed transactions: \n $unconfirmed" }
    }
    if (cause == null) {
      RebaseLogger.logger.info { "[$kernel] broadcast channel has closed" }
      false
    }
    else {
      RebaseLogger.logger.info { "[$kernel] broadcast channel has closed with exception: $cause" }
      RebaseLogger.logger.trace(cause) { "[$kernel] broadcast channel has closed with exception" }
      throw cause
    }
  }

  else {
    RebaseLogger.logger.trace { "[$kernel](${stateStr(stateRef.element)}) received broadcast ${broadcastOrClosed.getOrThrow()}" }
    stateRef.element = consumeBroadcast(stateRef.element, broadcastOrClosed.getOrThrow(),
      asOf(kernel.lastKnownDb) {
        config()
      })
    if (!stateRef.element.rebaseLog.isRebasing) {
      offersSender.send(stateRef.element)
      // The committed effects and novelty are cleared after sending, so the next offer carries
      // only what was committed after this one.
      stateRef.element = stateRef.element.copy(committedEffectsAndNovelty = EffectsAndNovelty.empty())
    }
    true
  }
