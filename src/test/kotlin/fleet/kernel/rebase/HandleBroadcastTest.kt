/*
 * Drives handleBroadcast one received channel result at a time, against a shared RebaseLoopState
 * cell whose speculation holds this client's own transaction mine. The helper sends either a
 * single broadcast through a one-slot channel or closes that channel. offers collects the states
 * the function hands on, so an empty offers channel means nothing was offered.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Datom
import fleet.kernel.ChangeScope
import fleet.kernel.Kernel
import fleet.kernel.RemoteKernel.Broadcast
import fleet.kernel.SharedRetractEntity
import fleet.kernel.Transaction
import fleet.kernel.lastKnownDb
import fleet.util.UID
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

class HandleBroadcastTest {
  private val me = UID.random()
  private val kernel = Kernel()
  /**
   * A transaction carrying this client's id. Its broadcast confirms the speculative entry seeded
   * below.
   */
  private val mine = Transaction(me, listOf(SharedRetractEntity(me, 1)))
  private val foreign = Transaction(UID.random(), emptyList())
  private val datom = Datom(1, Attribute<Int>(1), 1)
  private val effects = listOf<(ChangeScope) -> Unit>({ })
  private val offers = Channel<RebaseLoopState>(Channel.UNLIMITED)
  private val state = Ref.ObjectRef<RebaseLoopState>().apply {
    element = RebaseLoopState(RebaseLog(Speculation(listOf(SpeculativeTransaction(mine, emptyList(), emptyMap()))),
                                        Rebasing(kernel.lastKnownDb, emptyList())),
                              1, ClientClock(mapOf(me to 0L)), EffectsAndNovelty(effects, emptyList()))
  }

  private suspend fun handle(close: Throwable? = null, broadcast: Broadcast? = null): Boolean {
    val channel = Channel<Broadcast>(1)
    // Closing with a null cause makes receiveCatching report a normal close; a non-null cause
    // makes it report a failure carrying that cause.
    if (broadcast != null) channel.send(broadcast) else channel.close(close)
    return handleBroadcast(channel.receiveCatching(), state, kernel, offers)
  }

  @Test
  fun `closing stops or rethrows, a broadcast is consumed and offered unless rebasing`() = runBlocking {
    val before = state.element
    // A normal close returns false and a failed close rethrows the same cause. Neither changes the
    // state.
    assertFalse(handle())
    val cause = IllegalStateException("lost")
    assertSame(cause, assertFails { handle(close = cause) })
    assertSame(before, state.element)

    // A foreign transaction over unconfirmed speculation leaves it to be replayed: nothing is offered.
    assertTrue(handle(broadcast = Broadcast(foreign, listOf(datom))))
    assertTrue(state.element.rebaseLog.isRebasing)
    assertTrue(offers.tryReceive().isFailure)
    // The broadcast's datoms are appended to the committed novelty even though nothing is offered.
    assertEquals(EffectsAndNovelty(effects, listOf(datom)), state.element.committedEffectsAndNovelty)

    // Confirming this client's own transaction, once not rebasing, offers the state and resets what was committed.
    state.element = before
    assertTrue(handle(broadcast = Broadcast(mine, listOf(datom))))
    val offered = offers.tryReceive().getOrThrow()
    assertEquals(emptyList(), offered.rebaseLog.speculation.entries)
    assertEquals(ClientClock(mapOf(me to 1L)), offered.baseClock)
    assertEquals(EffectsAndNovelty(effects, listOf(datom)), offered.committedEffectsAndNovelty)
    // After offering, the state keeps the offered value with its committed effects and novelty
    // emptied, so they are handed on only once.
    assertEquals(offered.copy(committedEffectsAndNovelty = EffectsAndNovelty.empty()), state.element)
  }
}
