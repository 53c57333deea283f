package fleet.kernel

import com.jetbrains.rhizomedb.Datom

/**
 * The kernel that holds the shared db of all its clients.
 */
interface RemoteKernel {
  /**
   * A transaction that the remote kernel committed, as it tells every client, with the shared
   * novelty it made.
   */
  data class Broadcast(val transaction: Transaction, val sharedNovelty: List<Datom>)
}
