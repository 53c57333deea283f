package fleet.kernel.rebase

import fleet.kernel.SharedInstruction

/**
 * timestamp: the shared-partition timestamp that the state is built for; baseClock: the clock as of
 * the confirmed transactions; committedEffectsAndNovelty: what was committed since the last offer.
 */
internal data class RebaseLoopState(
  val rebaseLog: RebaseLog,
  val timestamp: Long,
  val baseClock: ClientClock,
  val committedEffectsAndNovelty: EffectsAndNovelty,
)

internal fun unconfirmedInstructions(state: RebaseLoopState): List<SharedInstruction> =
  state.rebaseLog.speculation.entries.flatMap { it.transaction?.instructions.orEmpty() }

internal fun stateStr(state: RebaseLoopState): String =
  "timestamp=${state.timestamp}, speculative=${state.rebaseLog.speculation.entries.size}, rebasing=${state.rebaseLog.isRebasing}"
