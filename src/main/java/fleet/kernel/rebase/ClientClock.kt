package fleet.kernel.rebase

import fleet.util.UID

/**
 * A vector clock: how many transactions of each client it has counted.
 */
data class ClientClock(val clock: Map<UID, Long>) : Map<UID, Long> by clock {
  /**
   * The clock one transaction of origin later; null when origin is not one of its clients.
   */
  fun tick(origin: UID): ClientClock? = clock[origin]?.let { ClientClock(clock + (origin to it + 1)) }
}
